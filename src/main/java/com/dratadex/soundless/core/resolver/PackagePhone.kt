package com.dratadex.soundless.core.resolver

import com.dratadex.soundless.R

/**
 * Calls match category "call" and messages category "msg", compared exactly.
 */
class PackagePhone: PackageCategoryTitle(
    Packages.PHONE_PACKAGE_NAME,
    R.string.phone,
    R.color.phoneColor,
    R.color.phoneTextColor,
    R.string.phoneClarification,
    R.string.addPhoneNumber,
    false,
    "com.google",
    "call",
    "msg"
) {
}
