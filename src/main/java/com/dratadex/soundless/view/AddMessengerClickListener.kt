/*
 * Opens the add-messenger popup for one contact and wires its result back. When the popup reports
 * a messenger package and account name, a new thread asks the activity's view model to add that
 * account, then closes the popup on the UI thread. The card view's context must be a MainActivity.
 */
package com.dratadex.soundless.view

import android.view.View
import com.dratadex.soundless.MainActivity
import com.dratadex.soundless.core.representation.ContactRepresentation
import com.dratadex.soundless.fragment.AddMessengerFragment

internal class AddMessengerClickListener (private val view: ContactFullView, private val
contact: ContactRepresentation) : View.OnClickListener {
    override fun onClick(it: View?) {
        // A new fragment is made on every click, using the contact captured when this listener was
        // built.
        val addMessengerFragment = AddMessengerFragment()
        addMessengerFragment.contact = contact
        // The add request runs off the UI thread. The close is posted only after the request
        // returns, so the popup stays up while it runs.
        addMessengerFragment.resultListener = { result ->
            Thread {
                (view.context as MainActivity).viewModel
                        .requestMessengerAccountAdd(contact, result.messengerPackage.packageName,
                                result.accountName)
                (view.context as MainActivity).runOnUiThread {
                    (view.context as MainActivity).closePopupView()
                }
            }.start()
        }
        (view.context as MainActivity).runPopupView(addMessengerFragment)
    }
}
