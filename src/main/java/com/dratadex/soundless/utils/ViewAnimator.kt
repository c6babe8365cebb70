/*
 * Animates a view's height open to its measured content height, or closed to zero, through
 * ContactFullView.HeightProperty. When either animation ends, the layout params are reset on the
 * main thread to WRAP_CONTENT height and MATCH_PARENT width, so the view sizes itself by its
 * content again. The closing variant then calls runAfter.
 */
package com.dratadex.soundless.utils

import android.animation.Animator
import android.animation.ObjectAnimator
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.dratadex.soundless.view.ContactFullView

object ViewAnimator {
    fun animateToMeasuredHeight(view: View, duration: Long, initialHeight: Int = view.height) {
        // UNSPECIFIED specs let the view report its full content height with no limit from the
        // parent, and that height becomes the animation's target.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        ObjectAnimator.ofInt(view,
            ContactFullView.HeightProperty(),
            initialHeight,
            view.measuredHeight).apply {

            this.duration = duration
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {
                }

                override fun onAnimationEnd(animation: Animator?) {
                    // The reset is posted rather than done inline, so it runs on the main looper
                    // after the end callback returns.
                    Handler(Looper.getMainLooper()).post {
                        val layoutParams = view.layoutParams
                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                        view.layoutParams = layoutParams
                    }
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                override fun onAnimationStart(animation: Animator?) {
                }
            })
        }.start()
    }

    fun animateToZeroHeight(view: View, duration: Long, runAfter: () -> Unit) {
        ObjectAnimator.ofInt(view,
            ContactFullView.HeightProperty(),
            view.height,
            0).apply {

            this.duration = duration
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {
                }

                override fun onAnimationEnd(animation: Animator?) {
                    // After this reset the view is no longer held at zero height; runAfter runs
                    // right after it in the same posted block.
                    Handler(Looper.getMainLooper()).post {
                        val layoutParams = view.layoutParams
                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                        view.layoutParams = layoutParams
                        runAfter()
                    }
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                override fun onAnimationStart(animation: Animator?) {
                }

            })
        }.start()
    }
}
