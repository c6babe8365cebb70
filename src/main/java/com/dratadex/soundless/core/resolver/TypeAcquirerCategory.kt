/*
 * A TypeAcquirer that compares the notification category with lists of call and message
 * identifiers.
 */
package com.dratadex.soundless.core.resolver

class TypeAcquirerCategory(
        callIdentifiers: List<String>,
        messageIdentifiers: List<String>): TypeAcquirer(
        TypeMatcherCallCategory(callIdentifiers),
        TypeMatcherMessageCategory(messageIdentifiers)
) {
    /**
     * Wraps single identifiers in one-element lists.
     */
    constructor(callIdentifier: String, messageIdentifier: String): this(listOf(callIdentifier), listOf(messageIdentifier))
}
