/*
 * A Runnable that stores a new category for a card's contact through the view model, then
 * collapses the card and redraws its category icon, change buttons and notification state. The
 * card's context must be a MainActivity.
 */
package com.dratadex.soundless.view

import com.dratadex.soundless.MainActivity

internal class ChangeCategory (
        private val view:ContactFullView, private val category: Int):Runnable {
    override fun run() {
        val mainActivity = view.context as MainActivity
        // Throws if the contact is not loaded yet.
        mainActivity.viewModel.changeContactCategory(view.contact.value!!, category)
        // View updates are posted to the UI thread, so run() may execute on a worker thread.
        mainActivity.runOnUiThread {
            view.expandLessContact()
            view.initializeCategoryIcon()
            view.initializeChangeCategoryButtons()
            view.setNotificationsActive(mainActivity.isCategoryActive(category))
        }
    }
}
