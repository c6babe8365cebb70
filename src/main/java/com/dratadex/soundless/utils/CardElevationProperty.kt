/*
 * Lets an ObjectAnimator animate a CardView by reading its cardElevation and writing its
 * elevation. Any other View throws ClassCastException, and a null value throws
 * NullPointerException.
 */
package com.dratadex.soundless.utils

import android.support.v7.widget.CardView
import android.util.Property
import android.view.View

class CardElevationProperty : Property<View, Float>(Float::class.java, "card_elevation") {
    override fun get(view: View): Float? {
        return (view as CardView).cardElevation
    }

    override fun set(view: View, value: Float?) {
        (view as CardView).elevation = value!!
    }
}
