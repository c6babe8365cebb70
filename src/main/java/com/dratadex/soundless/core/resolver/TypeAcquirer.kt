/*
 * Classifies a notification as a call, a message or an unknown event by asking a call matcher
 * first and then a message matcher.
 */
package com.dratadex.soundless.core.resolver

import android.service.notification.StatusBarNotification
import com.dratadex.soundless.core.MessageCallEvent

open class TypeAcquirer(
        val callMatcher: TypeMatcherCall,
        val messageMatcher: TypeMatcherMessage) {
    /**
     * Call wins over message when both matchers accept the same notification, and Unknown is
     * returned when neither does.
     */
    fun acquireType(sbn: StatusBarNotification): MessageCallEvent.Type {
        if (callMatcher.isEventCall(sbn))
            return MessageCallEvent.Type.CallStarted

        if (messageMatcher.isEventMessage(sbn))
            return MessageCallEvent.Type.Message

        return MessageCallEvent.Type.Unknown
    }
}
