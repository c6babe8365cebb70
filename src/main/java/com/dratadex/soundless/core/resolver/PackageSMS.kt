/*
 * Fixes PackageCategoryTitle for SMS_PACKAGE_NAME with the same clarification, add phrase, account
 * type key and categories as PackagePhone; only the name and colour resources differ.
 */
package com.dratadex.soundless.core.resolver

import android.app.Notification
import com.dratadex.soundless.R

class PackageSMS: PackageCategoryTitle(
    Packages.SMS_PACKAGE_NAME,
    R.string.sms,
    R.color.smsColor,
    R.color.smsTextColor,
    R.string.phoneClarification,
    R.string.addPhoneNumber,
    false,
    "com.google",
    Notification.CATEGORY_CALL,
    Notification.CATEGORY_MESSAGE
) {
}
