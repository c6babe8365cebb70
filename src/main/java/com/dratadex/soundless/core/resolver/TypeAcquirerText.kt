/*
 * A TypeAcquirer that compares the notification text exactly with one call identifier and one
 * message identifier.
 */
package com.dratadex.soundless.core.resolver

class TypeAcquirerText(callIdentifier: String, messageIdentifier: String): TypeAcquirer(
    TypeMatcherCallText(listOf(callIdentifier)),
    TypeMatcherMessageText(listOf(messageIdentifier))
)
