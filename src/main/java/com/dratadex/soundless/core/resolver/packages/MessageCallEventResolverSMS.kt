/*
 * Reports a Message event, named by the notification title, when the package in
 * Packages.SMS_PACKAGE_NAME posts a notification in CATEGORY_MESSAGE. Every other notification,
 * and every removal, resolves to an Unknown event with no names.
 */
package com.dratadex.soundless.core.resolver.packages

import android.app.Notification
import android.content.Context
import android.service.notification.StatusBarNotification

import com.dratadex.soundless.core.MessageCallEvent
import com.dratadex.soundless.core.MessageCallEvent.Type
import com.dratadex.soundless.core.resolver.MessageCallEventResolver
import com.dratadex.soundless.core.resolver.MessageCallEventResolver.NotificationAction
import com.dratadex.soundless.core.resolver.Packages

class MessageCallEventResolverSMS(context: Context) :
    MessageCallEventResolver(context, Packages.SMS_PACKAGE_NAME) {

    private val ONGOING_CALL_NOTIFICATION_ID = 201
    private val CALLING_NOTIFICATION_ID = 202

    override fun resolveNotification(
        sbn: StatusBarNotification,
        notificationAction: NotificationAction,
        callStartedSbn: StatusBarNotification?
    ): MessageCallEvent {
        return getEventMessage(sbn, notificationAction)
            ?: MessageCallEvent(emptyList(), Type.Unknown)
    }

    private fun getEventMessage(
        sbn: StatusBarNotification,
        notificationAction: NotificationAction
    ): MessageCallEvent? {
        var result: MessageCallEvent? = null
        if (notificationAction == NotificationAction.Post &&
            sbn.notification.category == Notification.CATEGORY_MESSAGE
        ) {
            // A null title throws inside the try, so the result stays null. resolveNotification
            // then returns Unknown rather than an event with no name.
            result = try {
                MessageCallEvent(
                    listOf(
                        sbn.notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                            ?: throw NullPointerException()
                    ).map { it.toString() }, Type.Message
                )
            } catch (e: Exception) {
                null
            }
        }
        return result
    }
}
