/*
 * Turns one notification event from the package given to the base class into a MessageCallEvent.
 * It tries five matchers in a fixed order and takes the first non-null result. Message posts are
 * told apart by category alone. Every call case needs the notification id to equal
 * CALL_NOTIFICATION_ID, then splits on Post versus Remove and on whether the text contains a
 * digit, which is read as an ongoing call. The matchers share no state, and each returns null
 * rather than throwing when the title or text is missing, so an unmatched event ends as Unknown
 * with no names.
 */
package com.dratadex.soundless.core.resolver.packages

import android.app.Notification
import android.content.Context
import android.service.notification.StatusBarNotification

import com.dratadex.soundless.core.MessageCallEvent
import com.dratadex.soundless.core.MessageCallEvent.Type.*
import com.dratadex.soundless.core.resolver.MessageCallEventResolver
import com.dratadex.soundless.core.resolver.MessageCallEventResolver.NotificationAction
import com.dratadex.soundless.core.resolver.Packages

class MessageCallEventResolverViber(context: Context) : MessageCallEventResolver(context, Packages.VIBER_PACKAGE_NAME) {

    /**
     * Compared with sbn.id in all four call matchers, so a call notification posted under any
     * other id never becomes a call event here.
     */
    private val CALL_NOTIFICATION_ID = 201

    override fun resolveNotification(
        sbn: StatusBarNotification, notificationAction: NotificationAction,
        callStartedSbn: StatusBarNotification?
    ): MessageCallEvent {
        // The first non-null matcher wins. Started and Answered both accept a Post under the call
        // id but need opposite results from the digit test, so at most one of them fires; Declined
        // and Finished split a Remove the same way.
        return getEventMessage(sbn, notificationAction)
            ?: getEventCallStarted(sbn, notificationAction)
            ?: getEventCallAnswered(sbn, notificationAction)
            ?: getEventCallDeclined(sbn, notificationAction)
            ?: getEventCallFinished(sbn, notificationAction)
            ?: MessageCallEvent(emptyList(), Unknown)
    }

    /**
     * Posted message-category notifications become Message carrying the title, styled or plain.
     * Without a title the !! throws into the catch, so such posts yield null.
     */
    private fun getEventMessage(sbn: StatusBarNotification, notificationAction: NotificationAction): MessageCallEvent? {
        if (notificationAction != NotificationAction.Post) return null
        if (sbn.notification.category != Notification.CATEGORY_MESSAGE) return null
        val title = try {
            sbn.notification.extras.getCharSequence(Notification.EXTRA_TITLE)!!.toString()
        } catch (e : Exception) {
            return null
        }
        return MessageCallEvent(listOf(title), Message)
    }

    private fun getEventCallStarted(sbn: StatusBarNotification, notificationAction: NotificationAction): MessageCallEvent? {
        if (notificationAction != NotificationAction.Post) return null
        if (sbn.notification.category != Notification.CATEGORY_CALL) return null
        if (sbn.id != CALL_NOTIFICATION_ID) return null
        val title = try {
            sbn.notification.extras.getCharSequence(Notification.EXTRA_TITLE)!!
        } catch (e : Exception) {
            return null
        }
        val text = try {
            sbn.notification.extras.getCharSequence(Notification.EXTRA_TEXT)!!
        } catch (e : Exception) {
            return null
        }
        // matches needs the whole text to fit the pattern, so this is true when the text, on one
        // line, holds at least one digit. For example, "Incoming call" gives false and a started
        // call, while "00:12" gives true and null here, leaving it to the answered matcher.
        // Because . does not match a line break, text spanning lines counts as not ongoing.
        val isCallOngoing = text.matches(Regex(".*(\\d+).*\$"))
        return if(!isCallOngoing) MessageCallEvent(listOf(title.toString()), CallStarted) else null
    }

    /**
     * Unlike the started matcher, this one has no category test, so any Post under the call id
     * whose text holds a digit counts as answered.
     */
    private fun getEventCallAnswered(sbn: StatusBarNotification, notificationAction: NotificationAction): MessageCallEvent? {
        if (notificationAction != NotificationAction.Post) return null
        if (sbn.id != CALL_NOTIFICATION_ID) return null
        val title = try {
            sbn.notification.extras.getCharSequence(Notification.EXTRA_TITLE)!!
        } catch (e : Exception) {
            return null
        }
        val text = try {
            sbn.notification.extras.getCharSequence(Notification.EXTRA_TEXT)!!
        } catch (e : Exception) {
            return null
        }
        val isCallOngoing = text.matches(Regex(".*(\\d+).*\$"))
        return if(isCallOngoing) MessageCallEvent(listOf(title.toString()), CallAnswered) else null
    }

    /**
     * A Remove of the call notification whose text has no digit becomes CallDeclined, named by its
     * title.
     */
    private fun getEventCallDeclined(sbn: StatusBarNotification, notificationAction: NotificationAction): MessageCallEvent? {
        if (notificationAction != NotificationAction.Remove) return null
        if (sbn.id != CALL_NOTIFICATION_ID) return null
        val title = try {
            sbn.notification.extras.getCharSequence(Notification.EXTRA_TITLE)!!
        } catch (e : Exception) {
            return null
        }
        val text = try {
            sbn.notification.extras.getCharSequence(Notification.EXTRA_TEXT)!!
        } catch (e : Exception) {
            return null
        }
        val isCallOngoing = text.matches(Regex(".*(\\d+).*\$"))
        return if(!isCallOngoing) MessageCallEvent(listOf(title.toString()), CallDeclined) else null
    }

    /**
     * Takes the same inputs as the declined matcher with the digit test inverted, so a removed
     * call notification whose text carries a digit becomes CallFinished.
     */
    private fun getEventCallFinished(sbn: StatusBarNotification, notificationAction: NotificationAction): MessageCallEvent? {
        if (notificationAction != NotificationAction.Remove) return null
        if (sbn.id != CALL_NOTIFICATION_ID) return null
        val title = try {
            sbn.notification.extras.getCharSequence(Notification.EXTRA_TITLE)!!
        } catch (e : Exception) {
            return null
        }
        val text = try {
            sbn.notification.extras.getCharSequence(Notification.EXTRA_TEXT)!!
        } catch (e : Exception) {
            return null
        }
        val isCallOngoing = text.matches(Regex(".*(\\d+).*\$"))
        return if(isCallOngoing) MessageCallEvent(listOf(title.toString()), CallFinished) else null
    }
}
