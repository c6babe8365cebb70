/*
 * Gives the shared setup for packages whose event type comes from the notification category: it
 * pairs an OriginatorNameAcquirerTitle with a TypeAcquirerCategory built from one call and one
 * message identifier. The class is open, so each app subclass only supplies fixed arguments.
 */
package com.dratadex.soundless.core.resolver

open class PackageCategoryTitle(
    packageName: String,
    appNameResId: Int,
    backColorResId: Int,
    textColorResId: Int,
    accountNameClarificationResId: Int,
                           addAccountPhraseResId: Int,
    isLocaleSensitive: Boolean,
                           accountTypeKey: String,
                           callIdentifier: String,
                           messageIdentifier: String): MessengerPackage(
    packageName,
    appNameResId,
    backColorResId,
    textColorResId,
    accountNameClarificationResId,
    addAccountPhraseResId,
    isLocaleSensitive,
    accountTypeKey,
    OriginatorNameAcquirerTitle(),
    TypeAcquirerCategory(callIdentifier, messageIdentifier)) {
}
