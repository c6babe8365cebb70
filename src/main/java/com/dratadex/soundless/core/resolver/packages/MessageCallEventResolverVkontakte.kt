package com.dratadex.soundless.core.resolver.packages

import android.app.Notification
import android.content.Context
import android.service.notification.StatusBarNotification

import com.dratadex.soundless.core.MessageCallEvent
import com.dratadex.soundless.core.MessageCallEvent.Type.*
import com.dratadex.soundless.core.resolver.MessageCallEventResolver
import com.dratadex.soundless.core.resolver.MessageCallEventResolver.NotificationAction
import com.dratadex.soundless.core.resolver.Packages

class MessageCallEventResolverVkontakte(context: Context) : MessageCallEventResolver(context, Packages.VKONTAKTE_PACKAGE_NAME) {

    /**
     * Compared with sbn.id in all four call matchers.
     */
    private val CALL_NOTIFICATION_ID = 12000

    override fun resolveNotification(
        sbn: StatusBarNotification, notificationAction: NotificationAction,
        callStartedSbn: StatusBarNotification?
    ): MessageCallEvent {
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
        if (notificationAction != NotificationAction.Post) return null
        if (sbn.notification.category != Notification.CATEGORY_SOCIAL) return null
        var title = try {
            sbn.notification.extras.getCharSequence(Notification.EXTRA_TITLE)!!
        } catch (e: Exception) {
            return null
        }
        if (title.length > 2) {
            if (title.first() == '\u200E') {
                title = title.removeRange(0,1)
            }
            if (title.last() == '\u200E') {
                title = title.removeRange(title.length - 1, title.length)
            }
        }
        return MessageCallEvent(listOf(title.toString()), Message)
    }

    private fun getEventCallStarted(
        sbn: StatusBarNotification,
        notificationAction: NotificationAction
    ): MessageCallEvent? {
        if (notificationAction != NotificationAction.Post) return null
        if (sbn.notification.category != Notification.CATEGORY_CALL) return null
        // The started matcher needs no contentIntent, while the answered and declined matchers
        // require one, so this test alone separates a ringing post from an answered one.
        if (sbn.notification.contentIntent != null) return null
        if (sbn.id != CALL_NOTIFICATION_ID) return null
        // The caller name comes from EXTRA_TEXT here, not from the title as in the message case.
        val text = try {
            sbn.notification.extras.getCharSequence(Notification.EXTRA_TEXT)!!
        } catch (e: Exception) {
            return null
        }
        return MessageCallEvent(listOf(text.toString()), CallStarted)
    }

    private fun getEventCallAnswered(
        sbn: StatusBarNotification,
        notificationAction: NotificationAction
    ): MessageCallEvent? {
        if (notificationAction != NotificationAction.Post) return null
        if (sbn.notification.category != Notification.CATEGORY_CALL) return null
        if (sbn.notification.contentIntent == null) return null
        if (sbn.id != CALL_NOTIFICATION_ID) return null
        return MessageCallEvent(emptyList(), CallAnswered)
    }

    private fun getEventCallDeclined(
        sbn: StatusBarNotification,
        notificationAction: NotificationAction
    ): MessageCallEvent? {
        // A Remove of a call notification that has a contentIntent becomes CallDeclined.
        if (notificationAction != NotificationAction.Remove) return null
        if (sbn.notification.category != Notification.CATEGORY_CALL) return null
        if (sbn.notification.contentIntent == null) return null
        if (sbn.id != CALL_NOTIFICATION_ID) return null
        return MessageCallEvent(emptyList(), CallDeclined)
    }

    private fun getEventCallFinished(
        sbn: StatusBarNotification,
        notificationAction: NotificationAction
    ): MessageCallEvent? {
        // This matcher is reached only after the declined matcher returned null. Both share every
        // other test, so a removed call notification ends up here only when its contentIntent is
        // null.
        if (notificationAction != NotificationAction.Remove) return null
        if (sbn.notification.category != Notification.CATEGORY_CALL) return null
        if (sbn.id != CALL_NOTIFICATION_ID) return null
        return MessageCallEvent(emptyList(), CallFinished)
    }
}
