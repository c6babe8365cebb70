/*
 * Reports a message when the notification's EXTRA_TEXT exactly equals any listed identifier, so
 * text that merely contains the identifier does not match.
 */
package com.dratadex.soundless.core.resolver

import android.app.Notification
import android.service.notification.StatusBarNotification

class TypeMatcherMessageText(private val messageIdentifiers: List<String>): TypeMatcherMessage {
    override fun isEventMessage(sbn: StatusBarNotification): Boolean {
        // Missing text means the notification is not a message.
        val text = sbn.notification.extras.getString(Notification.EXTRA_TEXT) ?: return false
        for (messageIdentifier in messageIdentifiers) {
            if (messageIdentifier == text) {
                return true
            }
        }
        return false
    }

}
