/*
 * Inflates a card layout, styles it from an optional MessengerPackage's name, text color and
 * background color resources, and animates the card's elevation on touch. One ObjectAnimator is
 * built at setup; the touch listener plays it forward on press and backward on release or cancel.
 */
package com.dratadex.soundless.view

import android.animation.ObjectAnimator
import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.CardView
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.dratadex.soundless.R
import com.dratadex.soundless.core.resolver.MessengerPackage
import com.dratadex.soundless.utils.CardElevationProperty

/**
 * messengerPackage is null for the inflation constructors, so the layout's own text and colors
 * stay.
 */
class MessengerView(context: Context, attrs: AttributeSet?, defStyleAttr: Int, val messengerPackage: MessengerPackage?) : FrameLayout(context, attrs, defStyleAttr) {
    private lateinit var cardView: CardView
    private lateinit var appNameView: TextView

    constructor(context: Context) : this(context, null, 0, null)

    constructor(context: Context, messengerPackage: MessengerPackage) : this(context, null, 0, messengerPackage)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0, null)

    /**
     * Runs after the primary constructor stores messengerPackage, so init can read it.
     */
    init {
        init(context)
    }

    private fun init(context: Context) {
        inflate(context, R.layout.messenger_view_layout, this)

        cardView = findViewById(R.id.messenger_card_view)
        appNameView = findViewById(R.id.messenger_app_name_view)

        messengerPackage?.let {
            appNameView.text = context.getString(it.appNameResId)
            appNameView.setTextColor(ContextCompat.getColor(context, it.textColorResId))
            cardView.setCardBackgroundColor(ContextCompat.getColor(context, it.backColorResId))
        }

        // Raises the card to twice its elevation while pressed and lowers it on release
        val elevationBeforeAnimation = cardView.cardElevation
        // Elevation is read once at setup, so a card at 4 animates between 4 and 8.
        val animator = ObjectAnimator.ofFloat(cardView, CardElevationProperty(), elevationBeforeAnimation, 2 * elevationBeforeAnimation)
        animator.duration = 150

        setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                when (motionEvent.action) {
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        // end() snaps to the raised value, so even a quick tap animates fully back
                        // down from there.
                        animator.end()
                        animator.cancel()
                        animator.reverse()
                    }
                    MotionEvent.ACTION_DOWN -> {
                        // Finishing a running reverse first lands at the base elevation before
                        // rising again.
                        animator.end()
                        animator.start()
                    }
                }

                // Not consuming the event leaves the view's own touch handling in place.
                return false
            }

        })
    }
}
