/*
 * Setting it with setOnClickListener also makes the view clickable, so taps are taken without
 * effect.
 */
package com.dratadex.soundless.view

import android.view.View

/**
 * A single shared listener whose clicks do nothing.
 */
internal object NoOpOnClickListener : View.OnClickListener {
    override fun onClick(it: View?) {

    }
}
