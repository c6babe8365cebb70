/*
 * Builds a view-side snapshot of a contact. Id, name and category are copied once. Each account
 * becomes its own LiveData, seeded at construction and rewritten on every change of the model's
 * account LiveData.
 */
package com.dratadex.soundless.core.representation

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import com.dratadex.soundless.core.Model

/**
 * What the views show of a contact. Each account holds its value from the start and follows the
 * model's account LiveData, so an edited account name reaches the views. Built on the main thread.
 */
class ContactRepresentation(contact: Model.ContactLiveData) {
    val id = contact.contact.id
    val contactName = contact.contact.name
    val contactCategory = contact.contact.category
    val accounts: List<LiveData<MessengerAccountRepresentation>> = contact.accounts.map { account ->
        MutableLiveData<MessengerAccountRepresentation>().apply {
            // Every model account LiveData must already hold a value here, or the !! throws.
            value = MessengerAccountRepresentation(account.value!!)
            account.observeForever { value = MessengerAccountRepresentation(it!!) }
        }
    }
}
