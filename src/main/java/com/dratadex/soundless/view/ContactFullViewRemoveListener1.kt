package com.dratadex.soundless.view

/**
 * A shared empty callback; invoking it changes nothing.
 */
internal object ContactFullViewRemoveListener1 : () -> Unit {
    override fun invoke() {

    }
}
