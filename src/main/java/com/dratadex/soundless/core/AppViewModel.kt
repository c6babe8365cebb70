/*
 * Holds UI-facing contact state and forwards user actions to a Model that is built off the main
 * thread. requestInit must run first: it seeds alwaysRingingContacts with an empty list, then on a
 * background thread constructs and initializes the Model, and only in the initialize callback
 * loads the category setting and the contact list. Each request method runs its Model work on a
 * new thread. requestContactAdd and requestContactRemove then call updateContactList, which
 * rebuilds the list on the main looper.
 */
package com.dratadex.soundless.core

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.content.Context
import android.os.Handler
import android.os.Looper

import com.dratadex.soundless.core.representation.ContactRepresentation
import com.dratadex.soundless.core.representation.MessengerAccountRepresentation
import com.dratadex.soundless.database.entity.AppSetting
import com.dratadex.soundless.database.entity.MessengerAccount

class AppViewModel : ViewModel() {

    /**
     * Each contact gets its own LiveData so a row can update on its own; updateContactList
     * replaces the outer value as a whole on the main thread.
     */
    lateinit var alwaysRingingContacts: LiveData<List<LiveData<ContactRepresentation>>>
        private set
    /**
     * Assigned only after Model initialization finishes on a background thread; reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var categorySettingLiveData: LiveData<String>
        private set

    /**
     * Set on a background thread inside requestInit; any method called before that assignment
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var model: Model


    fun requestInit(context: Context) {

        // Seeded with an empty list on the calling thread, so observers and the id lookup in
        // updateContactList see a non-null value before the model loads.
        alwaysRingingContacts = MutableLiveData()
        (alwaysRingingContacts as MutableLiveData<List<LiveData<ContactRepresentation>>>).value = listOf()

        Thread(Runnable {
            model = Model(context)
            // The setting and contact list load only after initialize reports completion, on yet
            // another thread, so this work never runs on whatever thread invokes the callback.
            model.initialize({
                Thread(Runnable {
                    categorySettingLiveData = model.getAllowedToCallCategorySetting()
                    updateContactList()
                }).start()
            })
        }).start()
    }

    private fun initContacts() {}

    fun changeContactCategory(contact: ContactRepresentation, category: Int) {
        model.changeContactCategory(contact.id, category)
        updateContactList()
    }

    /**
     * Reads the model's contacts on the calling thread, then rebuilds the list on the main looper,
     * because MutableLiveData.setValue and observeForever must run there.
     */
    fun updateContactList() {
        val contactsInDB = model.alwaysRingingContacts

        Handler(Looper.getMainLooper()).post {
            val contacts = mutableListOf<LiveData<ContactRepresentation>>()
            contactsInDB.forEach { contactInDB ->
                var item = alwaysRingingContacts.value?.firstOrNull { it.value?.id == contactInDB.value?.contact?.id }
                // Existing row LiveData are reused by contact id, so current observers keep their
                // wrapper. For example, if ids 1 and 2 are shown and the model returns 2 and 3,
                // the wrapper for 2 is kept, one for 3 is created and 1 is dropped.
                if (item == null) {
                    // The !! throws if the database LiveData has no value yet.
                    var contact = ContactRepresentation(contactInDB.value!!)
                    val mld = MutableLiveData<ContactRepresentation>()
                    // Feeds the new wrapper from the database LiveData for good, converting each
                    // emitted entity; a null emission throws at the !!.
                    contactInDB.observeForever { value -> mld.setValue(ContactRepresentation(value!!)) }

                    item = mld
                }
                contacts.add(item)
            }
            (alwaysRingingContacts as MutableLiveData<List<LiveData<ContactRepresentation>>>).value = contacts
        }
    }

    /**
     * The removal runs off the main thread and the list refresh follows it, because
     * updateContactList reads the model's contacts on the thread that calls it.
     */
    fun requestContactRemove(contact: ContactRepresentation) {
        Thread(Runnable {
            model.removeContact(contact.id)
            updateContactList()
        }).start()
    }

    fun requestContactAdd(
            contact: MessengerContactListAcquirer.ContactWithAccounts,
            categoryIndex: Int,
            ringVolume: Int) {
        Thread(Runnable {
            model.addContact(contact, categoryIndex, ringVolume)
            updateContactList()
        }).start()
    }

    fun requestMessengerAccountRemove(messengerAccountId: Long) {
        Thread(Runnable {
            model.removeMessengerAccount(messengerAccountId)
        }).start()
    }

    fun requestMessengerRemove(contactId: Long, messengerPackage: String) {
        Thread(Runnable {
            model.removeMessenger(contactId, messengerPackage)
        }).start()
    }

    /**
     * The contact must already be in alwaysRingingContacts; otherwise the !! throws on the calling
     * thread before any background work starts.
     */
    fun requestMessengerAccountAdd(contact: ContactRepresentation, messengerPackage: String, accountName: String) {

        val contactEntry = alwaysRingingContacts.value!!.firstOrNull { it.value!!.id == contact.id }!!

        Thread(Runnable {
            model.requestMessengerAccountAdd(contact.id, messengerPackage, accountName, {
            })
        }).start()
    }

    //region Selected messenger account
    fun removeMessengerAccount(messengerAccount: MessengerAccountRepresentation) {
        // Unlike requestMessengerAccountRemove, this calls the model on the caller's thread.
        model.removeMessengerAccount(messengerAccount.id)
    }

    fun removeMessenger(contact: ContactRepresentation, messengerPackage: String) {
        model.removeMessenger(contact.id, messengerPackage)
    }

    fun requestMessengerAccountEdit(messengerAccount: MessengerAccount) {


        Thread(Runnable {
            model.setEditedMessengerAccount(messengerAccount)
        }).start()
    }
    //endregion

    fun addContact(contact: ContactRepresentation, categoryIndex: Int) {
    }

    /**
     * Not cached: each read queries the model again.
     */
    val availableToAddContacts get() = model.getAvailableToAddContacts()

    fun requestSettingUpdate(settingName: String, settingValue: String) {
        Thread(
                Runnable {
                    model.updateSetting(settingName, settingValue)
                }
        ).start()
    }


    /**
     * Runs on the caller's thread and does not refresh alwaysRingingContacts.
     */
    fun addContact(name: String, categoryIndex: Int, ringVolume: Int) {
        model.addContact(name, categoryIndex, ringVolume)
    }


    val autoStartPermissionSetting: AppSetting?
        get() = model.getAutoStartPermissionSetting()

    val isAutoStartPermissionGranted: Boolean get() = model.isAutoStartPermissionGranted()

    fun setAutoStartPermissionGranted() {
        model.setAutoStartPermissionGranted()
    }

    fun canAddMessengerAccount(contact: ContactRepresentation) = model.canAddMessengerAccount(contact.id)
}
