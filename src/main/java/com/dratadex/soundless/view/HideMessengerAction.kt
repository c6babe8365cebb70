/*
 * A Runnable whose run() is empty, for use wherever a Runnable is required.
 */
package com.dratadex.soundless.view

/**
 * Does nothing; passing it leaves the callback without effect.
 */
internal class HideMessengerAction : Runnable {
    override fun run() {

    }
}
