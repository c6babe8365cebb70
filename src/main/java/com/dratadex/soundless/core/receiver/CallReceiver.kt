/*
 * Subclasses PhonecallReceiver with empty handlers for incoming, answered and missed calls, so
 * none of these events does anything here.
 */
package com.dratadex.soundless.core.receiver

import android.content.Context
import android.media.Ringtone
import java.util.Date

class CallReceiver : PhonecallReceiver() {
    companion object {
        private var ringtone: Ringtone? = null
    }

    private var alarmVolumeBeforeCall = 0
    private var ringVolumeBeforeCall = 0

    override fun onIncomingCallReceived(context: Context, number: String?, start: Date) {}

    override fun onIncomingCallAnswered(context: Context, number: String?, start: Date) {
    }

    /**
     * Here start is nullable, unlike in the other two handlers.
     */
    override fun onMissedCall(context: Context, number: String?, start: Date?) {
    }
}
