/*
 * A callback that hides the card's expanded messenger view when invoked; the view is its only
 * state.
 */
package com.dratadex.soundless.view

import android.support.v7.widget.CardView
import android.view.View

internal class ZeroHeightCallback (
    private val messengerExpandedView: CardView
) : () -> Unit {
    override fun invoke() {
        // GONE, not INVISIBLE, so the card also gives up its layout space.
        messengerExpandedView.visibility = View.GONE
    }
}
