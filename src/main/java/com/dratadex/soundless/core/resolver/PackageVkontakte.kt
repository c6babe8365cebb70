/*
 * Describes VKONTAKTE_PACKAGE_NAME, where messages are recognised by CATEGORY_SOCIAL rather than
 * CATEGORY_MESSAGE. The same call and social categories go to both the originator name acquirer
 * and the type acquirer.
 */
package com.dratadex.soundless.core.resolver

import android.app.Notification
import com.dratadex.soundless.R

class PackageVkontakte: MessengerPackage(
    Packages.VKONTAKTE_PACKAGE_NAME,
    R.string.vkontakte,
    R.color.vkontakteColor,
    R.color.vkontakteTextColor,
    R.string.messengerClarification,
    R.string.addAccount,
    false,
    "com.vkontakte.account",
    OriginatorNameAcquirerTextTitle(Notification.CATEGORY_CALL, Notification.CATEGORY_SOCIAL),
    TypeAcquirerCategory(Notification.CATEGORY_CALL, Notification.CATEGORY_SOCIAL)
) {
}
