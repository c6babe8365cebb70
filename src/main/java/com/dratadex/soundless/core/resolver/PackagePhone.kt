/*
 * Fixes every PackageCategoryTitle argument for PHONE_PACKAGE_NAME. It is not locale sensitive;
 * CATEGORY_CALL marks a call and CATEGORY_MESSAGE marks a message.
 */
package com.dratadex.soundless.core.resolver

import android.app.Notification
import com.dratadex.soundless.R

class PackagePhone: PackageCategoryTitle(
    Packages.PHONE_PACKAGE_NAME,
    R.string.phone,
    R.color.phoneColor,
    R.color.phoneTextColor,
    R.string.phoneClarification,
    R.string.addPhoneNumber,
    false,
    "com.google",
    Notification.CATEGORY_CALL,
    Notification.CATEGORY_MESSAGE
) {
}
