/*
 * Turns touch events into a press animation on the add button. A down event plays the
 * ObjectAnimator forward, and an up or cancel event plays it backward.
 */
package com.dratadex.soundless.view

import android.animation.ObjectAnimator
import android.view.MotionEvent
import android.view.View

internal class AddAccountTouchListener(
        private val addButtonAnimator:ObjectAnimator): View.OnTouchListener {
    override fun onTouch(view:View?, motionEvent: MotionEvent): Boolean {
        if (motionEvent.action == MotionEvent.ACTION_UP ||
                motionEvent.action == MotionEvent.ACTION_CANCEL) {
            // end() first, so reverse() starts from the fully pressed state even mid-animation.
            addButtonAnimator.end()
            addButtonAnimator.cancel()
            addButtonAnimator.reverse()
        } else if (motionEvent.action == MotionEvent.ACTION_DOWN) {
            // end() finishes any reverse still running, so start() always plays the press from its
            // first frame.
            addButtonAnimator.end()
            addButtonAnimator.start()
        }
        // Not consuming the touch leaves click handling to other listeners.
        return false
    }
}
