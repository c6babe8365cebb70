/*
 * Plays a press animation on the add-account button while a finger is down, and plays it backwards
 * on release or cancel.
 */
package com.dratadex.soundless.view

import android.animation.ObjectAnimator
import android.view.MotionEvent
import android.view.View

internal class AddAccountButtonTouchListener (
        private val animator: ObjectAnimator) : View.OnTouchListener {
    override fun onTouch(view:View?, motionEvent: MotionEvent): Boolean {
        // Other actions, such as moves or extra pointers, leave the animation as it is.
        if (motionEvent.action == MotionEvent.ACTION_UP ||
                motionEvent.action == MotionEvent.ACTION_CANCEL) {
            // Jump to the pressed end state first, so reverse() always plays the full release.
            animator.end()
            animator.cancel()
            animator.reverse()
        } else if (motionEvent.action == MotionEvent.ACTION_DOWN) {
            // Ending first makes start() run from the beginning even while the release animation
            // is still playing.
            animator.end()
            animator.start()
        }
        // Returning false leaves the touch unconsumed, so clicks still fire.
        return false
    }
}
