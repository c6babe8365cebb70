package com.dratadex.soundless.core.resolver

/**
 * Tells where a package's notifications carry the originator's name.
 */
interface OriginatorNameAcquirer
