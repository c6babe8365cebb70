package com.dratadex.soundless.core.resolver

import com.dratadex.soundless.R

/**
 * Uses the shared "call"/"msg" category identifiers; account type key equals the package name.
 */
class PackageWhatsapp: PackageCategoryTitle(
    "com.whatsapp",
    R.string.whatsapp,
    R.color.whatsappColor,
    R.color.whatsappTextColor,
    R.string.messengerClarification,
    R.string.addAccount,
    false,
    "com.whatsapp",
    "call",
    "msg"
) {
}
