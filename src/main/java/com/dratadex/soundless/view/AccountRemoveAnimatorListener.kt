/*
 * Removes a messenger account row from the contact view's expanded accounts container once its
 * removal animation finishes; the start, cancel and repeat callbacks do nothing.
 */
package com.dratadex.soundless.view

import android.animation.Animator
import android.os.Handler
import android.os.Looper

class AccountRemoveAnimatorListener (private val accountView:
                                               MessengerAccountView, private val view:ContactFullView):
        Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator?) {

    }
    /**
     * A cancelled Animator still calls onAnimationEnd, so the view is removed then too.
     */
    override fun onAnimationCancel(animation:Animator?) {

    }
    override fun onAnimationRepeat(animation:Animator?) {

    }
    override fun onAnimationEnd(animation: Animator?) {
        // Posted, so removal runs on the UI thread after this callback returns.
        Handler(Looper.getMainLooper()).post {
            // The row is removed from messengerExpandedAccountsView specifically, so it must have
            // been added there.
            view.messengerExpandedAccountsView.removeView(accountView)
        }
    }
}
