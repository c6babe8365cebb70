package com.dratadex.soundless.core.resolver

import com.dratadex.soundless.R

/**
 * Messages are recognized by category "social", not "msg"; the name acquirer receives the same
 * pair.
 */
class PackageVkontakte: MessengerPackage(
    "com.vkontakte.android",
    R.string.vkontakte,
    R.color.vkontakteColor,
    R.color.vkontakteTextColor,
    R.string.messengerClarification,
    R.string.addAccount,
    false,
    "com.vkontakte.account",
    OriginatorNameAcquirerTextTitle("call", "social"),
    TypeAcquirerCategory("call", "social")
) {
}
