/*
 * Fixes PackageCategoryTitle for WHATSAPP_PACKAGE_NAME. It is not locale sensitive, its account
 * type key equals the package name, calls are matched by CATEGORY_CALL and messages by
 * CATEGORY_MESSAGE.
 */
package com.dratadex.soundless.core.resolver

import android.app.Notification
import com.dratadex.soundless.R

class PackageWhatsapp: PackageCategoryTitle(
    Packages.WHATSAPP_PACKAGE_NAME,
    R.string.whatsapp,
    R.color.whatsappColor,
    R.color.whatsappTextColor,
    R.string.messengerClarification,
    R.string.addAccount,
    false,
    "com.whatsapp",
    Notification.CATEGORY_CALL,
    Notification.CATEGORY_MESSAGE
) {
}
