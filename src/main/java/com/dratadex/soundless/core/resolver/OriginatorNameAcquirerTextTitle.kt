package com.dratadex.soundless.core.resolver

/**
 * The name is the text for notifications of callIdentifier and the title for those of
 * messageIdentifier.
 */
class OriginatorNameAcquirerTextTitle(callIdentifier: String, messageIdentifier: String) : OriginatorNameAcquirer
