/*
 * Reports a call when the notification's EXTRA_TEXT string exactly equals any listed identifier.
 */
package com.dratadex.soundless.core.resolver

import android.app.Notification
import android.service.notification.StatusBarNotification

class TypeMatcherCallText(private val callIdentifiers: List<String>): TypeMatcherCall {
    constructor(callIdentifier: String): this(listOf(callIdentifier))

    override fun isEventCall(sbn: StatusBarNotification): Boolean {
        // When getString yields null, the notification is not a call. Matching is case-sensitive,
        // so "Call" does not match "call".
        val text = sbn.notification.extras.getString(Notification.EXTRA_TEXT) ?: return false
        for (callIdentifier in callIdentifiers) {
            if (callIdentifier == text)
                return true
        }
        return false
    }

}
