package com.dratadex.soundless.view

/**
 * Empty callback: invoking it changes no view or state.
 */
internal class ContactFullViewHideMessenger3 : () -> Unit {
    override fun invoke() {

    }
}
