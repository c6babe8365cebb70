/*
 * Fixes PackageCategoryTitle for VIBER_PACKAGE_NAME, whose account type key equals that package
 * name; CATEGORY_CALL marks a call and CATEGORY_MESSAGE marks a message.
 */
package com.dratadex.soundless.core.resolver

import android.app.Notification
import com.dratadex.soundless.R

class PackageViber: PackageCategoryTitle(
    Packages.VIBER_PACKAGE_NAME,
    R.string.viber,
    R.color.viberColor,
    R.color.viberTextColor,
    R.string.messengerClarification,
    R.string.addAccount,
    false,
    "com.viber.voip",
    Notification.CATEGORY_CALL,
    Notification.CATEGORY_MESSAGE
) {
}
