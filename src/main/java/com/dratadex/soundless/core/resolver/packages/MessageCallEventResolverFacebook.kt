/*
 * Maps notifications from the package in Packages.MESSENGER_PACKAGE_NAME to MessageCallEvent
 * values for the MessageCallEventResolver base class. resolveNotification tries five private
 * matchers in turn and returns the first non-null result, or an Unknown event with an empty name
 * list. Messages are recognised by their category when posted. Call states are recognised by
 * notification id 20002, combined with whether the notification is posted or removed and whether
 * it carries two actions or one. Each matcher uses only the notification title, as the single
 * name.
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

class MessageCallEventResolverFacebook(context: Context) :
    MessageCallEventResolver(context, Packages.MESSENGER_PACKAGE_NAME) {

    /**
     * Every call matcher requires this notification id. The action count, two versus one, then
     * separates the first call stage from the second.
     */
    private val CALL_NOTIFICATION_ID = 20002

    override fun resolveNotification(
        sbn: StatusBarNotification,
        notificationAction: NotificationAction,
        callStartedSbn: StatusBarNotification?
    ): MessageCallEvent {
        // The first non-null matcher wins, so a posted message-category notification is claimed
        // before any call matcher sees it. Every matcher reads the same title, so a notification
        // without a title always ends as Unknown.
        return getEventMessage(sbn, notificationAction)
            ?: getEventCallStarted(sbn, notificationAction)
            ?: getEventCallAnswered(sbn, notificationAction)
            ?: getEventCallDeclined(sbn, notificationAction)
            ?: getEventCallFinished(sbn, notificationAction)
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
            // A missing title is turned into an exception so that the catch below maps it to null,
            // together with any other failure while reading extras.
            result = try {
                MessageCallEvent(
                    listOf(
                        sbn.notification.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
                            ?: throw NullPointerException()
                    ),
                    Type.Message
                )
            } catch (e: Exception) {
                null
            }
        }
        return result
    }

    private fun getEventCallStarted(
        sbn: StatusBarNotification,
        notificationAction: NotificationAction
    ): MessageCallEvent? {
        var result: MessageCallEvent? = null
        // A post with id 20002 and exactly two actions counts as the start of a call. The null
        // check comes before the size check, so actions.size is never read on a null array.
        if (notificationAction == NotificationAction.Post &&
            sbn.notification.actions != null &&
            sbn.notification.actions.size == 2 &&
            sbn.id == CALL_NOTIFICATION_ID
        ) {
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
        // The same id posted with exactly one action is read as the call being answered. A post on
        // this id with zero or three or more actions matches no call matcher and resolves to
        // Unknown.
        if (notificationAction == NotificationAction.Post &&
            sbn.id == CALL_NOTIFICATION_ID &&
            sbn.notification.actions != null &&
            sbn.notification.actions.size == 1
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
        // A removal while the notification still has two actions means it never reached the
        // one-action stage, and this class reports that as declined.
        if (notificationAction == NotificationAction.Remove &&
            sbn.notification.actions != null &&
            sbn.notification.actions.size == 2 &&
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
        // Removing the one-action form ends an answered call. For example, id 20002 posted with 2
        // actions, then posted with 1, then removed yields CallStarted, CallAnswered,
        // CallFinished.
        if (notificationAction == NotificationAction.Remove &&
            sbn.notification.actions != null &&
            sbn.notification.actions.size == 1 &&
            sbn.id == CALL_NOTIFICATION_ID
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
