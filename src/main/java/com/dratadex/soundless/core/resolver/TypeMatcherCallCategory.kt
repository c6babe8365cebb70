/*
 * Reports a call when the notification category equals any listed identifier.
 */
package com.dratadex.soundless.core.resolver

import android.service.notification.StatusBarNotification

class TypeMatcherCallCategory(private val callIdentifiers: List<String>): TypeMatcherCall {
    override fun isEventCall(sbn: StatusBarNotification): Boolean {
        // A null category equals no identifier, so it yields false, and an empty list also yields
        // false.
        val category = sbn.notification.category

        for (callIdentifier in callIdentifiers) {
            if (category == callIdentifier)
                return true
        }

        return false
    }
}
