/*
 * Builds a package whose event type is decided by exact, case-sensitive equality between the
 * notification text and one call or one message identifier, with OriginatorNameAcquirerTitle for
 * the originator. Unlike PackageCategoryTitle, this class cannot be subclassed.
 */
package com.dratadex.soundless.core.resolver

class PackageTextTitle(
    packageName: String,
    appNameResId: Int,
    backColorResId: Int,
    textColorResId: Int,
    accountNameClarificationResId: Int,
    addAccountPhraseResId: Int,
    isLocaleSensitive: Boolean,
    accountTypeKey: String,
    callIdentifier: String,
    messageIdentifier: String):
    MessengerPackage(
    packageName,
    appNameResId,
    backColorResId,
    textColorResId,
    accountNameClarificationResId,
    addAccountPhraseResId,
    isLocaleSensitive,
    accountTypeKey,
    OriginatorNameAcquirerTitle(),
    TypeAcquirerText(callIdentifier, messageIdentifier)
)
