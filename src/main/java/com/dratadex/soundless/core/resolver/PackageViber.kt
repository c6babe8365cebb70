package com.dratadex.soundless.core.resolver

import com.dratadex.soundless.R

/**
 * Account type key equals the package name; type comes from an exact category match.
 */
class PackageViber: PackageCategoryTitle(
    "com.viber.voip",
    R.string.viber,
    R.color.viberColor,
    R.color.viberTextColor,
    R.string.messengerClarification,
    R.string.addAccount,
    false,
    "com.viber.voip",
    "call",
    "msg"
) {
}
