/*
 * When a removal animation ends, detaches the given messenger view from the card's messenger list
 * by posting the removal to the main looper. Start and repeat events are ignored.
 */
package com.dratadex.soundless.view

import android.os.Handler
import android.os.Looper
import android.view.animation.Animation

class RemoveAnimationListener (
        private val messengerView: MessengerView,
        private val view:ContactFullView):Animation.AnimationListener {
    override fun onAnimationRepeat(animation:Animation?) {

    }
    override fun onAnimationStart(animation: Animation?) {

    }
    override fun onAnimationEnd(animation: Animation?) {
        // Posted, so the list is changed after this animation callback returns rather than during
        // it.
        Handler(Looper.getMainLooper()).post {
            view.messengerListView.removeView(messengerView)
        }
    }
}
