/*
 * Restores a messenger account row's size after its appear animation ends; the start and repeat
 * callbacks do nothing.
 */
package com.dratadex.soundless.view

import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.view.animation.Animation

class AccountAppearAnimationListener(private val accountView:MessengerAccountView):
        Animation.AnimationListener {
    override fun onAnimationRepeat(animation: Animation?) {

    }
    override fun onAnimationStart(animation: Animation?) {

    }
    override fun onAnimationEnd(animation: Animation?) {
        // Once the animation ends, the row goes back to wrap-content height and full parent width.
        Handler(Looper.getMainLooper()).post {
            // The row must already sit in a parent, so that its layoutParams are set before this
            // runs.
            val params = accountView.layoutParams
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            // Reassigning layoutParams requests a new layout; changing the object alone does not.
            accountView.layoutParams = params
        }
    }
}
