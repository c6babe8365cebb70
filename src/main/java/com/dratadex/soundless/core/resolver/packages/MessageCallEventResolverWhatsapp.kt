/*
 * Turns one notification event into a MessageCallEvent through five matchers tried in order; the
 * first non-null result wins, and Unknown with no names is the fallback. Messages are
 * message-category posts named by their title. Call notifications are told apart by how many
 * actions they carry: two for the ringing call and one for the ongoing call. That count, combined
 * with Post or Remove, gives started, answered, declined and finished. Only the started and
 * declined cases also require the id CALL_NOTIFICATION_ID, and every case needs a title or yields
 * null.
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

class MessageCallEventResolverWhatsapp(context: Context) : MessageCallEventResolver(context, Packages.WHATSAPP_PACKAGE_NAME) {

    /**
     * Checked only by the started and declined matchers; the answered and finished matchers accept
     * any id.
     */
    private val CALL_NOTIFICATION_ID = 7

    override fun resolveNotification(
        sbn: StatusBarNotification, notificationAction: NotificationAction,
        callStartedSbn: StatusBarNotification?
    ): MessageCallEvent {
        // A Post with two actions under the id gives CallStarted, and a Post with one action gives
        // CallAnswered. A Remove splits the same way into CallDeclined and CallFinished, so no two
        // matchers accept the same event.
        return getEventMessage(sbn, notificationAction)
            ?: getEventCallStarted(sbn, notificationAction)
            ?: getEventCallAnswered(sbn, notificationAction)
            ?: getEventCallDeclined(sbn, notificationAction)
            ?: getEventCallFinished(sbn, notificationAction)
            ?: MessageCallEvent(emptyList(), Unknown)
    }

    private fun getEventMessage(
        sbn: StatusBarNotification,
        notificationAction: NotificationAction
    ): MessageCallEvent? {
        // There is no id test here. A post with no title gives null, falls past the call matchers,
        // which reject the message category, and ends as Unknown.
        if (notificationAction != NotificationAction.Post) return null
        if (sbn.notification.category != Notification.CATEGORY_MESSAGE) return null
        val title = try {
            sbn.notification.extras.getCharSequence(Notification.EXTRA_TITLE)!!
        } catch (e: Exception) {
            return null
        }
        return MessageCallEvent(listOf(title.toString()), Message)
    }

    private fun getEventCallStarted(
        sbn: StatusBarNotification,
        notificationAction: NotificationAction
    ): MessageCallEvent? {
        if (notificationAction != NotificationAction.Post) return null
        if (sbn.notification.category != Notification.CATEGORY_CALL) return null
        if (sbn.id != CALL_NOTIFICATION_ID) return null
        // The null test must come first because Notification.actions can be null, and reading size
        // on it would throw.
        if (sbn.notification.actions == null) return null
        // Exactly two actions marks the ringing call; a one-action call post falls through to the
        // answered matcher instead.
        if (sbn.notification.actions.size != 2) return null
        val title = try {
            // A missing title makes the !! throw; the trace is printed and the post yields null.
            sbn.notification.extras.getCharSequence(Notification.EXTRA_TITLE)!!.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
        return MessageCallEvent(listOf(title), CallStarted)
    }

    private fun getEventCallAnswered(
        sbn: StatusBarNotification,
        notificationAction: NotificationAction
    ): MessageCallEvent? {
        if (notificationAction != NotificationAction.Post) return null
        if (sbn.notification.category != Notification.CATEGORY_CALL) return null
        if (sbn.notification.actions == null) return null
        // One action marks an ongoing call. With no id test here, any call-category post with one
        // action counts as answered.
        if (sbn.notification.actions.size != 1) return null
        val title = try {
            sbn.notification.extras.getCharSequence(Notification.EXTRA_TITLE)!!
        } catch (e: Exception) {
            return null
        }
        return MessageCallEvent(listOf(title.toString()), CallAnswered)
    }

    private fun getEventCallDeclined(
        sbn: StatusBarNotification,
        notificationAction: NotificationAction
    ): MessageCallEvent? {
        if (notificationAction != NotificationAction.Remove) return null
        if (sbn.notification.category != Notification.CATEGORY_CALL) return null
        if (sbn.id != CALL_NOTIFICATION_ID) return null
        if (sbn.notification.actions == null) return null
        // Removing the two-action ringing notification under the call id becomes CallDeclined,
        // named by its title.
        if (sbn.notification.actions.size != 2) return null
        val title = try {
            sbn.notification.extras.getCharSequence(Notification.EXTRA_TITLE)!!
        } catch (e: Exception) {
            return null
        }
        return MessageCallEvent(listOf(title.toString()), CallDeclined)
    }

    private fun getEventCallFinished(
        sbn: StatusBarNotification,
        notificationAction: NotificationAction
    ): MessageCallEvent? {
        if (notificationAction != NotificationAction.Remove) return null
        if (sbn.notification.category != Notification.CATEGORY_CALL) return null
        if (sbn.notification.actions == null) return null
        // Removing a one-action call notification, under any id, becomes CallFinished.
        if (sbn.notification.actions.size != 1) return null
        val title = try {
            sbn.notification.extras.getCharSequence(Notification.EXTRA_TITLE)!!
        } catch (e: Exception) {
            return null
        }
        return MessageCallEvent(listOf(title.toString()), CallFinished)
    }
}
