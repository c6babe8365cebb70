/*
 * Turns notifications from the package in Packages.PHONE_PACKAGE_NAME into call events and never
 * reports messages. Two notification ids carry the state: id 1 with the call category marks the
 * stage reported as started or declined, and id 201 marks the stage reported as answered or
 * finished. resolveNotification tries the four call matchers in order and falls back to an Unknown
 * event with an empty name list. Each matcher uses the notification title as the only name.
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

class MessageCallEventResolverPhone(context: Context) :
    MessageCallEventResolver(context, Packages.PHONE_PACKAGE_NAME) {

    /**
     * When a notification with this id carries CATEGORY_CALL, posting it gives CallStarted and
     * removing it gives CallDeclined.
     */
    private val CALL_NOTIFICATION_ID = 1
    /**
     * Any notification with this id, whatever its category, gives CallAnswered when posted and
     * CallFinished when removed.
     */
    private val ONGOING_CALL_NOTIFICATION_ID = 201

    override fun resolveNotification(
        sbn: StatusBarNotification,
        notificationAction: NotificationAction,
        callStartedSbn: StatusBarNotification?
    ): MessageCallEvent {
        // The four matchers test disjoint combinations of id and action, so at most one can
        // succeed and their order does not change the result.
        return getEventCallStarted(sbn, notificationAction)
            ?: getEventCallAnswered(sbn, notificationAction)
            ?: getEventCallDeclined(sbn, notificationAction)
            ?: getEventCallFinished(sbn, notificationAction)
            ?: MessageCallEvent(emptyList(), Type.Unknown)
    }

    private fun getEventCallStarted(
        sbn: StatusBarNotification,
        notificationAction: NotificationAction
    ): MessageCallEvent? {
        var result: MessageCallEvent? = null
        if (notificationAction == NotificationAction.Post &&
            sbn.notification.category == Notification.CATEGORY_CALL &&
            sbn.id == CALL_NOTIFICATION_ID
        ) {
            // An absent EXTRA_TITLE throws here, and the catch turns that into null, so resolution
            // falls through to Unknown.
            result = try {
                MessageCallEvent(
                    listOf(
                        sbn.notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                            ?: throw NullPointerException()
                    ).map { it.toString() },
                    Type.CallStarted
                )
            } catch (e: Exception) {
                null
            }
        }
        return result
    }

    private fun getEventCallAnswered(
        sbn: StatusBarNotification,
        notificationAction: NotificationAction
    ): MessageCallEvent? {
        var result: MessageCallEvent? = null
        if (notificationAction == NotificationAction.Post &&
            sbn.id == ONGOING_CALL_NOTIFICATION_ID
        ) {
            result = try {
                MessageCallEvent(
                    listOf(
                        sbn.notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                            ?: throw NullPointerException()
                    ).map { it.toString() },
                    Type.CallAnswered
                )
            } catch (e: Exception) {
                null
            }
        }
        return result
    }

    private fun getEventCallDeclined(
        sbn: StatusBarNotification,
        notificationAction: NotificationAction
    ): MessageCallEvent? {
        var result: MessageCallEvent? = null
        // The class keeps no state, so a removal of id 1 is always reported as declined. For
        // example, posting id 1, then posting 201, then removing id 1 gives CallStarted,
        // CallAnswered, CallDeclined. Removing 201 afterwards gives CallFinished.
        if (notificationAction == NotificationAction.Remove &&
            sbn.notification.category == Notification.CATEGORY_CALL &&
            sbn.id == CALL_NOTIFICATION_ID
        ) {
            result = try {
                MessageCallEvent(
                    listOf(
                        sbn.notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                            ?: throw NullPointerException()
                    ).map { it.toString() },
                    Type.CallDeclined
                )
            } catch (e: Exception) {
                null
            }
        }
        return result
    }

    private fun getEventCallFinished(
        sbn: StatusBarNotification,
        notificationAction: NotificationAction
    ): MessageCallEvent? {
        var result: MessageCallEvent? = null
        // As in the answered case there is no category check, so removing any notification with id
        // 201 ends the call.
        if (notificationAction == NotificationAction.Remove &&
            sbn.id == ONGOING_CALL_NOTIFICATION_ID
        ) {
            result = try {
                MessageCallEvent(
                    listOf(
                        sbn.notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                            ?: throw NullPointerException()
                    ).map { it.toString() },
                    Type.CallFinished
                )
            } catch (e: Exception) {
                null
            }
        }
        return result
    }
}
