/*
 * Reports incoming calls to subclasses by comparing each phone-state broadcast with the previous
 * one, which is kept in static fields shared by every receiver object. onReceive maps the
 * broadcast to a state, drops repeats, then acts on the pair of old and new state: a change to
 * ringing reports a ring, ringing to off-hook reports an answer, and ringing to idle reports a
 * miss. Other changes only update lastState, such as idle to off-hook for an outgoing call or
 * off-hook to idle at hang-up.
 */
package com.dratadex.soundless.core.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import java.util.Date

/**
 * Follows the phone state across PHONE_STATE broadcasts and reports incoming calls: ringing, then
 * answered (off-hook) or missed (idle without off-hook).
 */
abstract class PhonecallReceiver : BroadcastReceiver() {
    companion object {
        // A new receiver instance handles each broadcast, so the state is kept here.
        private var lastState = TelephonyManager.CALL_STATE_IDLE
        private var callStartTime: Date? = null
        private var savedNumber: String? = null
    }

    protected abstract fun onIncomingCallReceived(context: Context, number: String?, start: Date)

    protected abstract fun onIncomingCallAnswered(context: Context, number: String?, start: Date)

    protected abstract fun onMissedCall(context: Context, number: String?, start: Date?)

    override fun onReceive(context: Context, intent: Intent) {
        // A missing or unknown EXTRA_STATE counts as idle.
        val state = when (intent.getStringExtra(TelephonyManager.EXTRA_STATE)) {
            TelephonyManager.EXTRA_STATE_RINGING -> TelephonyManager.CALL_STATE_RINGING
            TelephonyManager.EXTRA_STATE_OFFHOOK -> TelephonyManager.CALL_STATE_OFFHOOK
            else -> TelephonyManager.CALL_STATE_IDLE
        }
        if (state == lastState) return

        when (state) {
            TelephonyManager.CALL_STATE_RINGING -> {
                val start = Date()
                callStartTime = start
                savedNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
                onIncomingCallReceived(context, savedNumber, start)
            }
            TelephonyManager.CALL_STATE_OFFHOOK -> if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                val start = Date()
                // The start time moves to the moment of answering, whereas onMissedCall receives
                // the time ringing began.
                callStartTime = start
                onIncomingCallAnswered(context, savedNumber, start)
            }
            TelephonyManager.CALL_STATE_IDLE -> if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                onMissedCall(context, savedNumber, callStartTime)
            }
        }
        lastState = state
    }
}
