/*
 * Rebuilds a contact card from every contact value that the observed source emits, by handing each
 * one to the card's init method.
 */
package com.dratadex.soundless.view

import android.arch.lifecycle.Observer
import com.dratadex.soundless.core.representation.ContactRepresentation

internal class ContactObserver (
        private val view:ContactFullView): Observer<ContactRepresentation> {

    override fun onChanged(it: ContactRepresentation?) {
        // A null emission throws, so only non-null contacts may be posted.
        view.performInitByContact(it!!)
    }
}
