/*
 * Observes a string setting and refreshes the contact card's notification status whenever it
 * changes.
 */
package com.dratadex.soundless.view

import android.arch.lifecycle.Observer

internal class CategorySettingObserver (
        private val view:ContactFullView): Observer<String> {

    /**
     * The new value is ignored; the view rereads its own notification status.
     */
    override fun onChanged(it: String?) {
        view.updateNotificationsStatus()
    }
}
