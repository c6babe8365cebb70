/*
 * Maps notifications from the package in Packages.TELEGRAM_PACKAGE_NAME to message and call
 * events. resolveNotification runs a message matcher and then four call matchers in order, returns
 * the first non-null event and defaults to Unknown with no names. Message events take their names
 * from the title and may yield two names. Call events take their single name from EXTRA_TEXT
 * instead. Id 202 with CATEGORY_CALL marks the stage reported as started or declined, and id 201
 * the stage reported as answered or finished.
 */
package com.dratadex.soundless.core.resolver.packages

import android.app.Notification
import android.content.Context
import android.service.notification.StatusBarNotification

import com.dratadex.soundless.core.MessageCallEvent
import com.dratadex.soundless.core.MessageCallEvent.Type
import com.dratadex.soundless.core.resolver.MessageCallEventResolver
import com.dratadex.soundless.core.resolver.MessageCallEventResolver.NotificationAction
import com.dratadex.soundless.core.resolver.MessageCallEventResolver.NotificationAction.Post
import com.dratadex.soundless.core.resolver.MessageCallEventResolver.NotificationAction.Remove
import com.dratadex.soundless.core.resolver.Packages

class MessageCallEventResolverTelegram(context: Context) :
    MessageCallEventResolver(context, Packages.TELEGRAM_PACKAGE_NAME) {

    /**
     * Any notification with this id counts as answered when posted and finished when removed, with
     * no category check.
     */
    private val ONGOING_CALL_NOTIFICATION_ID = 201
    /**
     * This id counts only together with CATEGORY_CALL: a post gives CallStarted and a removal
     * gives CallDeclined.
     */
    private val CALLING_NOTIFICATION_ID = 202

    override fun resolveNotification(
        sbn: StatusBarNotification,
        notificationAction: NotificationAction,
        callStartedSbn: StatusBarNotification?
    ): MessageCallEvent {
        // The message matcher goes first, so a posted CATEGORY_MESSAGE notification with id 201 is
        // reported as a message rather than CallAnswered, as long as its title is present.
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
        if (
            notificationAction == Post &&
            sbn.notification.category == Notification.CATEGORY_MESSAGE
        ) {
            result = try {
                val title =
                    sbn.notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        ?: throw NullPointerException()
                // Titles ending in "(N)" carry a counter; the part before it is added as a separate name
                val pattern = ".*[(](\\d+)[)]$".toRegex()
                // matches requires the whole title to fit the pattern, so the "(N)" must sit at
                // the very end. Because "." does not match line breaks, a title spanning several
                // lines never matches.
                MessageCallEvent(
                    if (pattern.matches(title)) {
                        // Worked example: in "Family (3)" the last "(" is at index 7, giving
                        // ["Family ", "Family (3)"]. The space before the bracket is kept, and the
                        // full title is listed as well.
                        listOf(
                            title.subSequence(0, title.lastIndexOf("(")).toString(),
                            title.toString()
                        )
                    } else {
                        // A title without a trailing counter gives a single name.
                        listOf(title).map { it.toString() }
                    }, Type.Message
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
        if (
            notificationAction == Post &&
            sbn.notification.category == Notification.CATEGORY_CALL &&
            sbn.id == CALLING_NOTIFICATION_ID
        ) {
            result = try {
                // Calls take their name from EXTRA_TEXT, not the title. A call notification with
                // no text therefore resolves to Unknown even when it has a title.
                MessageCallEvent(
                    listOf(
                        sbn.notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                            ?: throw NullPointerException()
                    ).map { it.toString() }, Type.CallStarted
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
        if (
            notificationAction == Post &&
            sbn.id == ONGOING_CALL_NOTIFICATION_ID
        ) {
            result = try {
                MessageCallEvent(
                    listOf(
                        sbn.notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                            ?: throw NullPointerException()
                    ).map { it.toString() }, Type.CallAnswered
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
        if (
            notificationAction == Remove &&
            sbn.notification.category == Notification.CATEGORY_CALL &&
            sbn.id == CALLING_NOTIFICATION_ID
        ) {
            result = try {
                MessageCallEvent(
                    listOf(
                        sbn.notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                            ?: throw NullPointerException()
                    ).map { it.toString() }, Type.CallDeclined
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
        // Because the class keeps no state between calls, posting 202, posting 201, then removing
        // 202 and 201 yields CallStarted, CallAnswered, CallDeclined, CallFinished, provided id
        // 202 keeps CATEGORY_CALL.
        if (notificationAction == Remove &&
            sbn.id == ONGOING_CALL_NOTIFICATION_ID
        ) {
            result = try {
                MessageCallEvent(
                    listOf(
                        sbn.notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                            ?: throw NullPointerException()
                    ).map { it.toString() }, Type.CallFinished
                )
            } catch (e: Exception) {
                null
            }
        }
        return result
    }
}
