package com.dratadex.soundless.core.resolver

import com.dratadex.soundless.R

/**
 * Type is read from category "call" or "msg"; the name acquirer gets the same pair.
 */
class PackageTelegram: MessengerPackage(
    "org.telegram.messenger",
    R.string.telegram,
    R.color.telegramColor,
    R.color.telegramTextColor,
    R.string.messengerClarification,
    R.string.addAccount,
    false,
        "org.telegram.messenger",
    OriginatorNameAcquirerTextTitle("call", "msg"),
    TypeAcquirerCategory("call", "msg")
) {
}
