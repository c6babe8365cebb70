/*
 * Plain frame view that inflates a fixed layout and sets the background of the inner view to a
 * drawable. Only the first constructor chooses the drawable, and the other three, used for code
 * and XML inflation, fall back to R.drawable.background_phone.
 */
package com.dratadex.soundless.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import com.dratadex.soundless.R

class MessengerSimpleView : FrameLayout {

    constructor (context: Context, backgroundId: Int) : super(context){
        init(context, backgroundId)
    }

    constructor (context: Context) : super(context){
        init(context, R.drawable.background_phone)
    }

    constructor (context: Context, attrs: AttributeSet) : super(context, attrs){
        init(context, R.drawable.background_phone)
    }

    constructor (context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle){
        init(context, R.drawable.background_phone)
    }

    /**
     * Inflating with this as root attaches the layout's children here, so findViewById then finds
     * the background view.
     */
    private fun init(context: Context, backgroundId: Int){
        inflate(context, R.layout.messenger_simple_layout, this)
        findViewById<View>(R.id.messenger_background_view).setBackgroundResource(backgroundId)
    }
}
