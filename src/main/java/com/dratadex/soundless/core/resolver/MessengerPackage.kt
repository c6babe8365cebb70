package com.dratadex.soundless.core.resolver

/**
 * A messenger the app listens to: its package, how it is shown, the contacts account type that
 * holds its contacts, and how its notifications name the originator and tell calls from messages.
 */
open class MessengerPackage(
    val packageName: String,
    val appNameResId: Int,
    val backColorResId: Int,
    val textColorResId: Int,
    val accountNameClarificationResId: Int,
    val addAccountPhraseResId: Int,
    val isLocaleSensitive: Boolean,
    val accountTypeKey: String,
    val originatorNameAcquirer: OriginatorNameAcquirer,
    val typeAcquirer: TypeAcquirer
)
