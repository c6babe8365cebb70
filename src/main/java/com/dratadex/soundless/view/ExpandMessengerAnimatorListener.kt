/*
 * Listens to the animator that expands a card's messenger section. Only the end callback acts: it
 * resets the expanded view to wrap-content height and full width, replacing whatever size it had
 * during the animation.
 */
package com.dratadex.soundless.view

import android.animation.Animator
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup

class ExpandMessengerAnimatorListener (private val view:ContactFullView):Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator?) {

    }
    override fun onAnimationCancel(animation: Animator?) {

    }
    override fun onAnimationStart(animation:Animator?) {

    }
    /**
     * Also runs after a cancel, because Animator reports end then too.
     */
    override fun onAnimationEnd(animation: Animator?) {
        // A Handler on the main looper is made per call, so the layout change runs on the main
        // thread whichever thread ends the animator.
        Handler(Looper.getMainLooper()).post {
            // Posted to the main looper, then reset so the card sizes to its content at full
            // width.
            val params = view.messengerExpandedView.layoutParams
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            view.messengerExpandedView.layoutParams = params
        }
    }
}
