/*
 * Reports a message when the notification category equals any listed identifier; a null category
 * or an empty list gives false.
 */
package com.dratadex.soundless.core.resolver

import android.service.notification.StatusBarNotification

class TypeMatcherMessageCategory(private val messageIdentifiers: List<String>): TypeMatcherMessage {
    /**
     * Single-identifier form, for cases where one category alone marks a message.
     */
    constructor(messageIdentifier: String): this(listOf(messageIdentifier))

    override fun isEventMessage(sbn: StatusBarNotification): Boolean {
        val notification = sbn.notification
        for (messageIdentifier in messageIdentifiers) {
            if (notification.category == messageIdentifier) {
                return true
            }
        }
        return false
    }

}
