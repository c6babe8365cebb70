/*
 * Describes TELEGRAM_PACKAGE_NAME. Both the originator name acquirer and the type acquirer receive
 * CATEGORY_CALL and CATEGORY_MESSAGE, so the event type comes from the notification category.
 */
package com.dratadex.soundless.core.resolver

import android.app.Notification
import com.dratadex.soundless.R

class PackageTelegram: MessengerPackage(
    Packages.TELEGRAM_PACKAGE_NAME,
    R.string.telegram,
    R.color.telegramColor,
    R.color.telegramTextColor,
    R.string.messengerClarification,
    R.string.addAccount,
    false,
        "org.telegram.messenger",
    OriginatorNameAcquirerTextTitle(Notification.CATEGORY_CALL, Notification.CATEGORY_MESSAGE),
    TypeAcquirerCategory(Notification.CATEGORY_CALL, Notification.CATEGORY_MESSAGE)
) {
}
