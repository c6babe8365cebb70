/*
 * Model keeps the app's list of always-ringing contacts as LiveData wrappers that mirror Room
 * tables, along with a cached phone contact list and a few settings reads and writes. Each
 * mutating method writes through a DAO on the calling thread and then posts the LiveData change to
 * the main looper, because setValue must run there. initialize must finish, and its runAfter must
 * run, before alwaysRingingContacts is filled. Most lookups by id use !! and throw if the contact
 * or account is not listed. The companion schedules the night mode start and stop alarms and
 * decides whether the current time falls inside the night window.
 */
package com.dratadex.soundless.core

import android.app.AlarmManager
import android.app.PendingIntent
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.persistence.room.Room
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.judemanutd.autostarter.AutoStartPermissionHelper
import com.dratadex.soundless.MainActivity
import com.dratadex.soundless.core.MessengerContactListAcquirer.ContactWithAccounts
import com.dratadex.soundless.core.resolver.Packages
import com.dratadex.soundless.core.service.PeriodicCheckingService
import com.dratadex.soundless.core.service.StartNightModeService
import com.dratadex.soundless.core.service.StopNightModeService
import com.dratadex.soundless.database.AppDatabase
import com.dratadex.soundless.database.entity.AppSetting
import com.dratadex.soundless.database.entity.Contact
import com.dratadex.soundless.database.entity.ContactEntry
import com.dratadex.soundless.database.entity.MessengerAccount
import java.util.ArrayList
import java.util.Calendar
import java.util.HashSet

/**
 * Each instance builds its own Room handle from context, and this class does not close it.
 */
class Model(val context: Context) {

    /**
     * Each account gets its own LiveData, so setEditedMessengerAccount can update one account in
     * place without replacing the whole contact entry.
     */
    data class ContactLiveData(val contact: Contact,
                               val accounts: List<LiveData<MessengerAccount>>) {
        /**
         * Each account of the entry is wrapped in a MutableLiveData that already holds it, so
         * value can be read at once without an observer.
         */
        constructor(contact: ContactEntry):
                this(contact.contact, contact.messengerAccounts.map { MutableLiveData<MessengerAccount>().apply { value = it }  })

    }

    val database: AppDatabase = Room.databaseBuilder(context, AppDatabase::class.java, MainActivity.DATABASE_NAME)
        .build()

    /**
     * This is declared as a List but backed by an ArrayList. updateContactList casts it to replace
     * the contents in place, so anyone holding this reference sees the new items. It is changed
     * only inside posts to the main thread.
     */
    val alwaysRingingContacts: List<LiveData<ContactLiveData>> = ArrayList()
    /**
     * This is filled only by initializePhoneContactsNew and stays empty without the READ_CONTACTS
     * permission.
     */
    private val phoneContacts = arrayListOf<ContactWithAccounts>()

    fun getAllowedToCallCategorySetting(): LiveData<String> {
        // When no row exists yet, the ordinal of ContactCategory.Important, as a string, is
        // returned.
        return AppSetting.getSettingLiveData(database.appSettingsDao(), AppSetting.ALLOWED_TO_CALL_CATEGORY, ContactCategory.Important.ordinal.toString())
    }

    /**
     * Phone contacts are read synchronously. The contact list is then rebuilt on the main thread,
     * and runAfter runs there after the list has been replaced.
     */
    fun initialize(runAfter : () -> Unit) {
        initializePhoneContacts()
        updateContactList(runAfter)
    }

    fun getAutoStartPermissionSetting() : AppSetting? {
        return database.appSettingsDao().getSetting(AppSetting.IS_AUTO_START_PERMISSION_GRANTED)
    }

    fun isAutoStartPermissionGranted() : Boolean {
        // Permission counts as granted if the stored value equals the string "true", or if the
        // helper reports that this device needs no auto-start permission.
        return (getAutoStartPermissionSetting()?.value == true.toString()) ||
                !AutoStartPermissionHelper.getInstance().isAutoStartPermissionRequired(context)
    }

    /**
     * Inserts the row when it is missing and otherwise updates the existing row, so there is never
     * a second row.
     */
    fun setAutoStartPermissionGranted() {
        val autoStartPermissionSetting = getAutoStartPermissionSetting()
        if (autoStartPermissionSetting == null) {
            database.appSettingsDao().insertSetting(AppSetting(AppSetting.IS_AUTO_START_PERMISSION_GRANTED, true.toString()))
        }
        else {
            autoStartPermissionSetting.value = true.toString()
            database.appSettingsDao().updateSetting(autoStartPermissionSetting)
        }
    }

    fun initializePhoneContacts() {
        // Below API 23 permissions are granted at install time, so no runtime check is made.
        if (Build.VERSION.SDK_INT < 23 || context.checkSelfPermission(android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            initializePhoneContactsNew()
        }
    }

    private fun initializePhoneContactsNew() {
        phoneContacts.clear()
        phoneContacts.addAll(MessengerContactListAcquirer.acquireAllContacts(context))
    }


    fun getAvailableToAddContacts(): List<ContactWithAccounts> {
        // The cache is refreshed only on API 23+ with the permission and only while it is empty.
        // Below API 23 it relies on an earlier initialize.
        if (Build.VERSION.SDK_INT >= 23 && context.checkSelfPermission(android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            if (phoneContacts.isEmpty()) {
                initializePhoneContacts()
            }
        }

        val allMessengerAccounts = mutableListOf<MessengerAccount>()
        alwaysRingingContacts.forEach {
            allMessengerAccounts.addAll(it.value!!.accounts.map { it.value!! })
        }

        val availableContacts = arrayListOf<ContactWithAccounts>()

        // A phone contact is offered only if no listed contact has exactly the same name. For
        // example, a listed "Ann" hides the phone contact "Ann" but not "ann".
        phoneContacts.forEach { contactWithAccount ->
            val found = alwaysRingingContacts.firstOrNull {
                it.value!!.contact.name == contactWithAccount.name
            } != null
            if (!found) {
                availableContacts.add(contactWithAccount)
            }
        }

        return availableContacts
    }

    private fun getNewContact(name: String, categoryIndex: Int): LiveData<Contact> {
        val liveData = MutableLiveData<Contact>()
        return liveData
    }

    fun updateSetting(settingName: String, settingValue: String) {
        AppSetting.updateSetting(database.appSettingsDao(), settingName, settingValue)
    }


    /**
     * The contact row is inserted before its accounts, because every account needs the contact id
     * that the insert returns.
     */
    fun addContact(contact: ContactWithAccounts, categoryIndex: Int, ringVolume: Int) {
        val contactEntry = ContactEntry()
        contactEntry.contact = Contact()
        contactEntry.contact.name = contact.name
        contactEntry.contact.category = categoryIndex
        contactEntry.contact.isAlwaysRingtonePlayed = true
        contactEntry.contact.ringtoneVolume = ringVolume
        // The returned row id becomes the contactId of each account built below.
        contactEntry.contact.id = database.contactDao().insertContact(contactEntry.contact)

        val messengerAccounts = arrayListOf<MessengerAccount>()

        contact.accounts.forEach {
            val messengerAccount = MessengerAccount(
                it.packageName,
                contact.name,
                contactEntry.contact.id,
                true,
                true
            )

            messengerAccounts.add(messengerAccount)
        }

        // The ids come back in the same order as the input list, so ids[index] belongs to
        // messengerAccounts[index].
        val ids = database.messengerDao().insertMessengerAccounts(messengerAccounts)
        for (index in messengerAccounts.indices) {
            messengerAccounts[index].id = ids[index]
        }
        contactEntry.messengerAccounts = messengerAccounts

        // The published list is rebuilt from the database, not from the local contactEntry.
        updateContactList()
    }

    /**
     * The query runs on the calling thread and the rebuild on the main thread. Contacts that are
     * no longer returned by the query are dropped, and the order follows the query result.
     */
    private fun updateContactList(runAfter: () -> Unit = {}) {
        val contactsInDB = database.contactDao().getAlwaysRingingContactEntries()

        val contacts = arrayListOf<LiveData<ContactLiveData>>()


        val handler = Handler(Looper.getMainLooper())

        handler.post {
            contactsInDB.forEach { contactInDB ->
                // Keep the existing LiveData for contacts that are already listed
                var contactEntry = alwaysRingingContacts.firstOrNull {
                    it.value?.contact?.id == contactInDB.contact.id
                }
                if (contactEntry == null) {
                    val contact = contactInDB.contact
                    val messengerAccounts =
                        contactInDB.messengerAccounts.map { MutableLiveData<MessengerAccount>().apply { value = it }  }
                    val contactToAdd = ContactLiveData(contact, messengerAccounts)
                    contactEntry = MutableLiveData<ContactLiveData>().apply { value = contactToAdd }
                }
                contacts.add(contactEntry)
            }

            (alwaysRingingContacts as ArrayList<LiveData<ContactLiveData>>).clear()
            (alwaysRingingContacts as ArrayList<LiveData<ContactLiveData>>).addAll(contacts)
            // This runs on the main thread, after alwaysRingingContacts has been replaced.
            runAfter()
        }
    }

    /**
     * This adds a contact that has no messenger accounts yet.
     */
    fun addContact(name: String, categoryIndex: Int, ringVolume: Int) {
        addContact(ContactWithAccounts(name, emptyList()), categoryIndex, ringVolume)
    }

    /**
     * Throws if contactId is not listed. The account rows are deleted before the contact row, and
     * then the list is rebuilt from the database.
     */
    fun removeContact(contactId: Long) {
        val contactEntry = alwaysRingingContacts.firstOrNull { it.value!!.contact.id == contactId }!!
        database.messengerDao()
            .deleteMessengerAccounts(contactEntry.value!!.accounts.map { it.value!! })
        database.contactDao().deleteContact(contactEntry.value!!.contact)
        updateContactList()
    }

    /**
     * runAfter receives the updated entry on the main thread.
     */
    fun requestMessengerAccountAdd(contactId: Long, messengerPackage: String, accountName: String, runAfter: (ContactLiveData) -> Unit) {
        val contactEntry = alwaysRingingContacts.firstOrNull { it.value!!.contact.id == contactId }!!

        val messengerAccount = MessengerAccount(messengerPackage, accountName, contactId, true, true)

        // The list is built before the insert, but it holds the same object, so the id set below
        // is visible in it.
        val messengerAccounts = ArrayList<MessengerAccount>().apply {
            addAll(contactEntry.value!!.accounts.map { it.value!! })
            add(messengerAccount)
        }

        // The insert runs on the calling thread. Only the LiveData update is posted.
        messengerAccount.id = database.messengerDao().insertMessengerAccount(messengerAccount)

        val handler = Handler(Looper.getMainLooper())

        handler.post {
            val contact = (contactEntry as MutableLiveData<ContactLiveData>).value!!.contact
            val accounts = messengerAccounts.map{ MutableLiveData<MessengerAccount>().apply { value = it} }
            (contactEntry).value = ContactLiveData(contact, accounts)
            // The entry has just been replaced, so runAfter sees the new account list.
            runAfter(contactEntry.value!!)
        }
    }

    /**
     * Scans the contacts in order and stops at the first account whose id matches. If none
     * matches, the !! below throws before anything is deleted.
     */
    fun removeMessengerAccount(accountId: Long) {
        var messengerAccount: MessengerAccount? = null
        var containerContact: LiveData<ContactLiveData>? = null
        for (contact in alwaysRingingContacts) {
            messengerAccount = contact.value!!.accounts.firstOrNull { it.value!!.id == accountId }?.value
            if (messengerAccount != null) {
                containerContact = contact
                break
            }
        }
        val accountToRemove = messengerAccount!!

        val messengerAccounts = ArrayList<MessengerAccount>().apply {
            addAll(containerContact!!.value!!.accounts.map { it.value!! })
            // Removes the element equal to the account found above, so the posted list holds every
            // account except that one.
            remove(accountToRemove)
        }

        database.messengerDao().deleteMessengerAccount(accountToRemove)

        val handler = Handler(Looper.getMainLooper())

        handler.post {
            val data = containerContact as MutableLiveData<ContactLiveData>
            val contact = data.value!!.contact
            val accounts = messengerAccounts.map{ MutableLiveData<MessengerAccount>().apply { value = it} }
            // The whole ContactLiveData is replaced, so observers of the contact entry are
            // notified. The account LiveData objects are all new.
            data.value = ContactLiveData(contact, accounts)
        }
    }

    /**
     * Counts distinct package names among the contact's accounts. For example, accounts in two
     * packages against three known packages gives 2 < 3, so the method returns true.
     */
    fun canAddMessengerAccount(contactId: Long): Boolean {
        val contact = alwaysRingingContacts.firstOrNull { it.value!!.contact.id == contactId }!!
        val messengerPackageNameSet = HashSet<String>()

        contact.value!!.accounts.forEach {
            messengerPackageNameSet.add(it.value!!.packageName)
        }

        return messengerPackageNameSet.size < Packages.getPackages(context).size
    }

    /**
     * The database is written before the lookup. Only the single account's LiveData changes, so
     * only observers of that account are notified.
     */
    fun setEditedMessengerAccount(messengerAccount: MessengerAccount) {
        database.messengerDao().updateMessengerAccount(messengerAccount)

        val containingContact = alwaysRingingContacts.firstOrNull { it.value!!.contact.id == messengerAccount.contactId }!!
        val accountData = containingContact.value!!.accounts.firstOrNull { it.value!!.id == messengerAccount.id }!!

        val handler = Handler(Looper.getMainLooper())
        handler.post {
            (accountData as MutableLiveData<MessengerAccount>).value = messengerAccount
        }
    }

    /**
     * Deletes every account of one package for the contact. The accounts that are kept reuse their
     * existing LiveData objects.
     */
    fun removeMessenger(contactId: Long, messengerPackage: String) {
        val contactEntry = alwaysRingingContacts.firstOrNull { it.value!!.contact.id == contactId }!!
        val accounts = contactEntry.value!!.accounts
        val messengerAccountToDelete = accounts.filter { it.value!!.packageName == messengerPackage }.map { it.value!! }
        val messengerAccountsToKeep = accounts.filter { it.value!!.packageName != messengerPackage }
        database.messengerDao().deleteMessengerAccounts(messengerAccountToDelete)
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            val data = contactEntry as MutableLiveData<ContactLiveData>
            val contact = data.value!!.contact
            data.value = ContactLiveData(contact, messengerAccountsToKeep)
        }
    }

    /**
     * The DAO call runs on the calling thread, which Room must allow; the new value is posted to
     * the main thread, as setValue must run there.
     */
    fun setEditedContact(contact: Contact) {
        val contactEntry = alwaysRingingContacts.firstOrNull { it.value?.contact?.id == contact.id }!!
        database.contactDao().updateContact(contact)

        val data = contactEntry as MutableLiveData<ContactLiveData>

        Handler(Looper.getMainLooper()).post {
            val accounts = data.value!!.accounts
            data.value = ContactLiveData(contact, accounts)
        }
    }

    /**
     * The category is set on the cached Contact, saved, and the list is refreshed. Then the same
     * value is set again on the main thread, because setValue notifies observers even when the
     * object has not changed.
     */
    fun changeContactCategory(contactId: Long, category: Int) {
        val contactEntry = alwaysRingingContacts.firstOrNull { it.value?.contact?.id == contactId }!!
        contactEntry.value!!.contact.category = category
        database.contactDao().updateContact(contactEntry.value!!.contact)
        updateContactList()
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            val data = (contactEntry as MutableLiveData<ContactLiveData>).value!!
            data.contact.category = category
            contactEntry.value = data
        }
    }

    companion object {
        /**
         * Reads the settings, cancels and reschedules both alarms, and then, only when night mode
         * is enabled and resetVolume is true, applies the night or day state at once.
         */
        fun setupAllAlarms(context: Context, resetVolume: Boolean) {
            // The companion has no Model instance, so it builds its own database handle and closes
            // it once the settings are read.
            val database =
                Room.databaseBuilder(context, AppDatabase::class.java, MainActivity.DATABASE_NAME)
                    .build()

            val isNightModeEnabled =
                AppSetting.getSettingValue(database.appSettingsDao(), AppSetting.IS_NIGHT_MODE_ENABLED, false.toString()).toBoolean()

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            // Both PendingIntents use request code 0, but they target different service classes,
            // so they do not replace each other.
            val startNightModeIntent = PendingIntent.getService(
                context, 0,
                Intent(context, StartNightModeService::class.java), 0
            )

            // "23:00" is used when no start time is stored.
            val startNightModeSetting = AppSetting.getSettingValue(database.appSettingsDao(), AppSetting.NIGHT_MODE_FROM, "23:00")

            val startNightModeTime =
                StartNightModeService.getNextAlarmTime(startNightModeSetting)

            val stopNightModeIntent =
                PendingIntent.getService(
                    context, 0,
                    Intent(context, StopNightModeService::class.java), 0
                )

            // "8:00" is used when no stop time is stored.
            val stopNightModeSetting = AppSetting.getSettingValue(database.appSettingsDao(), AppSetting.NIGHT_MODE_TO, "8:00")
            // Nothing after this line reads the database.
            database.close()
            val stopNightModeTime =
                StartNightModeService.getNextAlarmTime(stopNightModeSetting)

            // The earlier alarms are cancelled first, so only the newly computed ones stay
            // scheduled.
            alarmManager.cancel(startNightModeIntent)
            alarmManager.cancel(stopNightModeIntent)

            // The same PendingIntent is both the alarm's show intent and the operation that fires
            // at the computed time.
            alarmManager.setAlarmClock(
                AlarmManager.AlarmClockInfo(
                    startNightModeTime,
                    startNightModeIntent
                ), startNightModeIntent
            )

            alarmManager.setAlarmClock(
                AlarmManager.AlarmClockInfo(
                    stopNightModeTime,
                    stopNightModeIntent
                ), stopNightModeIntent
            )

            // The times are split on ":", so "8:00" gives hours 8 and minutes 0. A value without a
            // colon or a number throws here.
            if (isNightModeEnabled) {
                val now = Calendar.getInstance()

                val nowHours = now.get(Calendar.HOUR_OF_DAY)
                val nowMinutes = now[Calendar.MINUTE]

                val nightModeFromHours = startNightModeSetting.split(":")[0].toInt()
                val nightModeFromMinutes = startNightModeSetting.split(":")[1].toInt()
                val isNowAfterStart = ((nowHours > nightModeFromHours) ||
                        (nowHours == nightModeFromHours && nowMinutes >= nightModeFromMinutes))


                val nightModeToHours = stopNightModeSetting.split(":")[0].toInt()
                val nightModeToMinutes = stopNightModeSetting.split(":")[1].toInt()
                // This is true only when now is strictly earlier than the stop time on the same
                // day. With a stop time of 8:00, 7:59 gives true and 8:00 gives false.
                val isNowBeforeStop = !(nowHours >= nightModeToHours &&
                        (nowHours != nightModeToHours || nowMinutes >= nightModeToMinutes))

                // A start later than the stop means the window wraps past midnight.
                val isStartAfterStop = (nightModeFromHours > nightModeToHours) ||
                        (nightModeFromHours == nightModeToHours && nightModeFromMinutes > nightModeToMinutes)

                if (resetVolume) {
                    // For 23:00 to 8:00 at 2:30: the window wraps, isNowAfterStart is false and
                    // isNowBeforeStop is true, so this is night. For 1:00 to 6:00 at 3:15, both
                    // flags are true, which is also night.
                    if (isStartAfterStop && (isNowAfterStart || isNowBeforeStop) ||
                        !isStartAfterStop && isNowAfterStart && isNowBeforeStop
                    ) {
                        // Now is the night. We need to enable night mode
                        StartNightModeService.enableNightMode(context)
                    } else {
                        // It's day, need to disable night mode
                        StopNightModeService.disableNightMode(context)
                    }
                }
            }

        }

        /**
         * This is the same test as in setupAllAlarms, run on a database the caller supplies. The
         * caller keeps the database and must close it.
         */
        fun isNowNight(database: AppDatabase) : Boolean {
            val startNightModeSetting = AppSetting.getSettingValue(database.appSettingsDao(), AppSetting.NIGHT_MODE_FROM, "23:00")
            val stopNightModeSetting = AppSetting.getSettingValue(database.appSettingsDao(), AppSetting.NIGHT_MODE_TO, "8:00")

            val now = Calendar.getInstance()

            val nowHours = now.get(Calendar.HOUR_OF_DAY)
            val nowMinutes = now[Calendar.MINUTE]

            val nightModeFromHours = startNightModeSetting.split(":")[0].toInt()
            val nightModeFromMinutes = startNightModeSetting.split(":")[1].toInt()
            val isNowAfterStart = ((nowHours > nightModeFromHours) ||
                    (nowHours == nightModeFromHours && nowMinutes >= nightModeFromMinutes))


            val nightModeToHours = stopNightModeSetting.split(":")[0].toInt()
            val nightModeToMinutes = stopNightModeSetting.split(":")[1].toInt()
            val isNowBeforeStop = !(nowHours >= nightModeToHours &&
                    (nowHours != nightModeToHours || nowMinutes >= nightModeToMinutes))

            val isStartAfterStop = (nightModeFromHours > nightModeToHours) ||
                    (nightModeFromHours == nightModeToHours && nightModeFromMinutes > nightModeToMinutes)

            // When start equals stop, for example 8:00 and 8:00, no time can be both after the
            // start and before the stop, so this always returns false.
            return isStartAfterStop && (isNowAfterStart || isNowBeforeStop) ||
                   !isStartAfterStop && isNowAfterStart && isNowBeforeStop
        }

        /**
         * The alarms are rescheduled first, and then the periodic checking service is started.
         */
        fun boot(context: Context, resetVolume: Boolean) {
            setupAllAlarms(context, resetVolume)
            context.startService(Intent(context, PeriodicCheckingService::class.java))
        }
    }
}
