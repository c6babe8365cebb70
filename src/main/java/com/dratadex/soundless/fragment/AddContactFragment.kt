/*
 * Builds the add-contact popup as an AddContactView filled from the contacts property, which must
 * be set before the view is created. When the user submits a name, it is forwarded together with
 * the view's selected category index to the hosting MainActivity. Tapping the background closes
 * the popup through the same activity.
 */
package com.dratadex.soundless.fragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import android.support.v4.app.Fragment
import com.dratadex.soundless.MainActivity
import com.dratadex.soundless.R
import com.dratadex.soundless.core.MessengerContactListAcquirer
import com.dratadex.soundless.view.AddContactView
import com.dratadex.soundless.view.ContactSimpleView

class AddContactFragment : Fragment() {
    /**
     * Read only in onCreateView, so assign it before the view is built. Left at its default, the
     * view receives an empty list.
     */
    var contacts: List<MessengerContactListAcquirer.ContactWithAccounts> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val contactView = AddContactView(requireContext())
        // The listener casts the host to MainActivity, so a submit from any other host activity
        // fails with a ClassCastException.
        contactView.onAddContactEvent = object: AddContactView.AddContactEventListener {
            override fun onEvent(contactName: String) {
                (activity as MainActivity).addContact(contactName, contactView.getCategoryIndex())
            }
        }

        // Closes popup on 'Background' view click
        contactView.findViewById<View>(R.id.add_contact_background).setOnClickListener {
            (activity as MainActivity).closePopupView()
        }
        contactView.findViewById<View>(R.id.add_contact_category_text_view).setOnClickListener {
        }

        val contactViewList = ArrayList<ContactSimpleView>()
        contactView.setContactList(contactViewList)
        // The popup enter-animation duration is read from an integer resource and widened to Long,
        // which is the type the view expects alongside the contacts.
        contactView.setContactViewSource(contacts, requireContext().resources.getInteger(R.integer.popupEnterAnimationDuration).toLong())

        return contactView
    }
}
