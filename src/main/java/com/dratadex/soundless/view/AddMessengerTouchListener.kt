/*
 * Animates the add-messenger card while it is pressed. A down event restarts the animator; an up
 * or cancel event stops it and sets the card elevation back to a fixed value given at
 * construction. Touches are never consumed.
 */
package com.dratadex.soundless.view

import android.animation.ObjectAnimator
import android.support.v7.widget.CardView
import android.view.MotionEvent
import android.view.View

/**
 * elevationBeforeAnimation must be read from the card before any press, because every release
 * writes exactly this value back.
 */
internal class AddMessengerTouchListener (
        private val animator: ObjectAnimator,
        private val addMessengerCardView: CardView, private val elevationBeforeAnimation:Float)
    : View.OnTouchListener {
    override fun onTouch(view:View?, motionEvent: MotionEvent): Boolean {
        if (motionEvent.action == MotionEvent.ACTION_UP ||
                motionEvent.action == MotionEvent.ACTION_CANCEL) {
            // Stop the animator first, or a running animation would overwrite the restored
            // elevation.
            animator.end()
            animator.cancel()
            // Restored at once rather than reversed, using the value captured before the press.
            addMessengerCardView.cardElevation = elevationBeforeAnimation
        } else if (motionEvent.action == MotionEvent.ACTION_DOWN) {
            // Ending first drops a half-run press, so each new press starts from the animator's
            // start values.
            animator.end()
            animator.start()
        }
        return false
    }
}
