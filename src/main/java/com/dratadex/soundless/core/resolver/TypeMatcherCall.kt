/*
 * Contract for deciding whether a status bar notification represents a call.
 */
package com.dratadex.soundless.core.resolver

import android.service.notification.StatusBarNotification

interface TypeMatcherCall {
    fun isEventCall(sbn: StatusBarNotification): Boolean

}
