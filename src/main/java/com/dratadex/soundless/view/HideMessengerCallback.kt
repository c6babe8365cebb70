/*
 * A class implementing () -> Unit with an empty body, for callback parameters.
 */
package com.dratadex.soundless.view

/**
 * Empty callback: invoking it changes no view or state.
 */
internal class HideMessengerCallback : () -> Unit {
    override fun invoke() {

    }
}
