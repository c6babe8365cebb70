package com.dratadex.soundless.view

/**
 * Does nothing; passing it leaves the callback without effect.
 */
internal class ContactFullViewHideMessenger1 : Runnable {
    override fun run() {

    }
}
