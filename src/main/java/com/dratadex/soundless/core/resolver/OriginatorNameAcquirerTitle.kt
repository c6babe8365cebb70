package com.dratadex.soundless.core.resolver

/**
 * The name is the notification title.
 */
class OriginatorNameAcquirerTitle : OriginatorNameAcquirer
