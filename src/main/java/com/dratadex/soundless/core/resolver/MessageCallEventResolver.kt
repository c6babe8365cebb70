/*
 * Pairs one notification-to-event translator per listened package with a factory that picks it by
 * package name. A caller asks getResolver for the package of a posted or removed notification and
 * gets null for packages outside the list. Otherwise it passes each notification, with its action,
 * to resolveNotification to obtain a MessageCallEvent.
 */
package com.dratadex.soundless.core.resolver

import android.content.Context
import android.service.notification.StatusBarNotification
import com.dratadex.soundless.core.MessageCallEvent
import com.dratadex.soundless.core.resolver.packages.MessageCallEventResolverFacebook
import com.dratadex.soundless.core.resolver.packages.MessageCallEventResolverPhone
import com.dratadex.soundless.core.resolver.packages.MessageCallEventResolverSMS
import com.dratadex.soundless.core.resolver.packages.MessageCallEventResolverTelegram
import com.dratadex.soundless.core.resolver.packages.MessageCallEventResolverViber
import com.dratadex.soundless.core.resolver.packages.MessageCallEventResolverVkontakte
import com.dratadex.soundless.core.resolver.packages.MessageCallEventResolverWhatsapp

/**
 * Turns one package's posted and removed notifications into message and call events.
 */
abstract class MessageCallEventResolver(context: Context, val packageName: String) {
    /**
     * Tells resolveNotification whether the notification has just been posted or removed.
     */
    enum class NotificationAction {
        Post, Remove
    }

    /**
     * callStartedSbn may be null; every call must still yield an event, since the return type is
     * not nullable.
     */
    abstract fun resolveNotification(
        sbn: StatusBarNotification,
        notificationAction: NotificationAction,
        callStartedSbn: StatusBarNotification?
    ): MessageCallEvent

    companion object {
        /**
         * Null for a package the app does not listen to.
         */
        fun getResolver(packageName: String, context: Context): MessageCallEventResolver? =
            when (packageName) {
                // Matches on exact package-name equality and builds a fresh resolver on each call,
                // so no instance is shared between callers.
                Packages.PHONE_PACKAGE_NAME -> MessageCallEventResolverPhone(context)
                Packages.SMS_PACKAGE_NAME -> MessageCallEventResolverSMS(context)
                Packages.WHATSAPP_PACKAGE_NAME -> MessageCallEventResolverWhatsapp(context)
                Packages.MESSENGER_PACKAGE_NAME -> MessageCallEventResolverFacebook(context)
                Packages.VIBER_PACKAGE_NAME -> MessageCallEventResolverViber(context)
                Packages.TELEGRAM_PACKAGE_NAME -> MessageCallEventResolverTelegram(context)
                Packages.VKONTAKTE_PACKAGE_NAME -> MessageCallEventResolverVkontakte(context)
                else -> null
            }
    }
}
