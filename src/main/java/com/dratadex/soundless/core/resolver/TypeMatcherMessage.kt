/*
 * Contract for deciding whether a status bar notification represents a message.
 */
package com.dratadex.soundless.core.resolver

import android.service.notification.StatusBarNotification

interface TypeMatcherMessage {
    fun isEventMessage(sbn: StatusBarNotification): Boolean
}
