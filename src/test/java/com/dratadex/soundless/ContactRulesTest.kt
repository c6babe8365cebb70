/*
 * Checks the data rules the contact list relies on, against an in-memory Room database under
 * Robolectric. It covers which contacts and messenger accounts the contact DAO returns, how a
 * setting's LiveData adds its default row once and follows later updates, and how Model edits made
 * on worker threads reach its LiveData. It also checks how device contacts from the contacts
 * provider are grouped into one entry per exact name. Each test starts from
 * TestHost.resetProcessState(), and the database built for each test instance is closed after the
 * test.
 */
package com.dratadex.soundless

import android.Manifest
import android.arch.persistence.room.Room
import com.dratadex.soundless.core.MessengerContactListAcquirer
import com.dratadex.soundless.core.Model
import com.dratadex.soundless.core.resolver.Packages
import com.dratadex.soundless.database.AppDatabase
import com.dratadex.soundless.database.entity.AppSetting
import com.dratadex.soundless.database.entity.Contact
import com.dratadex.soundless.database.entity.MessengerAccount
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules the contact list rests on: the DAO queries, the setting LiveData, the device contacts grouped by name. */
@RunWith(RobolectricTestRunner::class)
class ContactRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * allowMainThreadQueries lets the tests call DAO methods directly on the test thread. The
     * database lives in memory only, so each test instance starts with no rows.
     */
    private val db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).allowMainThreadQueries().build()

    @Before
    fun setUp() = TestHost.resetProcessState()

    @After
    fun close() = db.close()

    /**
     * Inserts the contact and writes the returned row id back into it, so MessengerAccount rows
     * built later can point at it through contactId.
     */
    private fun contact(name: String, alwaysRinging: Boolean) = Contact().also {
        it.name = name
        it.isAlwaysRingtonePlayed = alwaysRinging
        it.id = db.contactDao().insertContact(it)
    }

    @Test
    fun contactQueries() {
        val whatsapp = Packages.WHATSAPP_PACKAGE_NAME
        val telegram = Packages.TELEGRAM_PACKAGE_NAME
        val anna = contact("Anna", true)
        contact("Bob", true)
        val carl = contact("Carl", false)
        // Anna gets three accounts: two WhatsApp ones under different names and one Telegram one.
        // Bob gets none, and Carl gets one WhatsApp account; since Carl is not always-ringing, the
        // always-ringing query must leave him and his account out.
        db.messengerDao().insertMessengerAccounts(listOf(
            MessengerAccount(whatsapp, "Anna", anna.id, true, false),
            MessengerAccount(telegram, "Ann", anna.id, false, true),
            MessengerAccount(whatsapp, "Anna M", anna.id, true, true),
            MessengerAccount(whatsapp, "Carl", carl.id, true, true)))

        // Always-ringing contacts only, each with its own accounts.
        val entries = db.contactDao().getAlwaysRingingContactEntries().associateBy { it.contact.name }
        assertEquals(setOf("Anna", "Bob"), entries.keys)
        // Every field is joined into one string so that package, account name, both flags and
        // owner are all checked at once. Comparing sets makes the order of the returned rows
        // irrelevant.
        assertEquals(setOf("$whatsapp:Anna:true:false:${anna.id}", "$telegram:Ann:false:true:${anna.id}",
            "$whatsapp:Anna M:true:true:${anna.id}"), entries.getValue("Anna").messengerAccounts
            .map { "${it.packageName}:${it.accountName}:${it.isCallEnabled}:${it.isMessageEnabled}:${it.contactId}" }.toSet())
        // Each inserted account gets its own positive generated id, so three distinct ids show
        // that no row was merged or left without an id.
        assertEquals(3, entries.getValue("Anna").messengerAccounts.map { it.id }.filter { it > 0 }.toSet().size)
        // A contact with no accounts is still returned, with an empty list.
        assertEquals(0, entries.getValue("Bob").messengerAccounts.size)

        // Contacts owning an account of that package under one of the names, each once.
        fun byAccount(packageName: String, vararg names: String) =
            db.contactDao().getContactsByAccountPackageAndNames(packageName, names.toList()).map { it.name }.sorted()
        // "Anna M" and "Anna" are both Anna's WhatsApp accounts, yet she is listed once. "Zed"
        // matches no account and adds nothing.
        assertEquals(listOf("Anna", "Carl"), byAccount(whatsapp, "Anna M", "Carl", "Anna", "Zed"))
        assertEquals(listOf("Anna"), byAccount(telegram, "Ann"))
        // The name must belong to an account of the given package: Anna's Telegram account is
        // "Ann", so "Anna" under Telegram finds nobody.
        assertEquals(emptyList<String>(), byAccount(telegram, "Anna"))
        // With no names given, nothing is matched.
        assertEquals(emptyList<String>(), byAccount(whatsapp))
        assertEquals(listOf("Anna", "Bob", "Carl"), db.contactDao().getAllContacts().map { it.name }.sorted())
    }

    @Test
    fun settingLiveDataFollowsTheFirstRowOfItsName() {
        val dao = db.appSettingsDao()
        val name = AppSetting.ALLOWED_TO_CALL_CATEGORY
        assertNull(dao.getSetting(name))
        // Each start asks for the LiveData; only the first adds the default row.
        val live = AppSetting.getSettingLiveData(dao, name, "1")
        AppSetting.getSettingLiveData(dao, name, "1")
        // A raw SQL count shows that the second getSettingLiveData call did not insert a second
        // default row.
        assertEquals(1, db.query("SELECT COUNT(*) FROM app_settings WHERE name = ?", arrayOf(name)).use { it.moveToFirst(); it.getInt(0) })
        // An unrelated setting row is added before observing; the observed LiveData must keep
        // reporting only the row of its own name.
        dao.insertSetting(AppSetting(AppSetting.RINGTONE_VOLUME, "5"))
        val seen = ArrayList<String?>()
        live.observeForever { seen.add(it) }
        // Waits until the observer has received the stored default "1".
        TestHost.idleUntil("the stored value") { seen.lastOrNull() == "1" }

        AppSetting.updateSetting(dao, name, "-1")
        TestHost.idleUntil("the refreshed value") { seen.lastOrNull() == "-1" }
        // Once a row exists, getSettingValue returns the stored "-1" rather than the default "1"
        // it is given.
        assertEquals("-1", AppSetting.getSettingValue(dao, name, "1"))
        // Asking for the LiveData again after an update must not reset the value to its default,
        // and the next update still reaches the first observer.
        AppSetting.getSettingLiveData(dao, name, "1")
        AppSetting.updateSetting(dao, name, "2")
        TestHost.idleUntil("the second refresh") { seen.lastOrNull() == "2" }
        assertEquals("2", dao.getSetting(name)!!.value)
        // The unrelated setting kept its own value through both updates.
        assertEquals("5", dao.getSetting(AppSetting.RINGTONE_VOLUME)!!.value)
    }

    @Test
    fun editedContactReachesItsLiveDataFromAWorkerThread() {
        val model = Model(app)
        var error: Throwable? = null
        // Runs the task on a fresh thread and joins it, so each step has finished before the next
        // line runs. A throwable is kept in error, because an exception on another thread would
        // not fail the test by itself.
        fun worker(task: () -> Unit) = Thread { try { task() } catch (t: Throwable) { error = t } }.apply { start(); join() }
        worker { model.addContact("Zed", 1, 5) }
        // The contact added from the worker thread must show up as one always-ringing entry.
        TestHost.idleUntil("Zed listed") { model.alwaysRingingContacts.size == 1 }
        // The edit reuses Zed's id, so setEditedContact has to change the existing row rather than
        // add a new one.
        val edited = Contact().also { it.id = model.alwaysRingingContacts[0].value!!.contact.id; it.name = "Zoe"; it.category = 2 }
        worker { model.setEditedContact(edited) }
        // The edit made off the main thread did not throw.
        assertNull(error)
        TestHost.idleUntil("the edited contact") { model.alwaysRingingContacts[0].value!!.contact.name == "Zoe" }
        var stored = -1
        // Reads on a worker thread as well, then closes the model's database. single() fails if
        // the edit added a second contact.
        worker { stored = model.database.contactDao().getAllContacts().single().category; model.database.close() }
        assertEquals(2, stored)
    }

    @Test
    fun deviceContactsGroupedByName() {
        // The grant lets acquireAllContacts query the contacts provider registered just below.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // The provider is registered under the contacts authority; each row holds a name and a
        // second column that is sometimes null.
        Robolectric.setupContentProvider(DeviceContacts::class.java, "com.android.contacts").rows = listOf(
            arrayOf("Anna", "com.whatsapp"), arrayOf("Anna", "com.whatsapp"), arrayOf("Anna", "com.google"),
            arrayOf("Dan", "com.viber.voip"), arrayOf("Anna", "com.vkontakte.account"), arrayOf("Dan", "org.telegram.messenger"),
            arrayOf("Eve", null), arrayOf("anna", "com.viber.voip"))

        val contacts = MessengerContactListAcquirer.acquireAllContacts(app)
        // Grouping is by exact name: lower-case "anna" stays apart from "Anna", and Eve is listed
        // even though her only row has a null second column.
        assertEquals(listOf("Anna", "Dan", "Eve", "anna"), contacts.map { it.name }.sorted())
        fun packagesOf(name: String) = contacts.single { it.name == name }.accounts.map { it.packageName }.sorted()
        // Anna's two identical WhatsApp rows give a single account. Anna is the only one with a
        // com.google row, and she alone gets the phone and SMS packages.
        assertEquals(listOf(Packages.PHONE_PACKAGE_NAME, Packages.SMS_PACKAGE_NAME, Packages.WHATSAPP_PACKAGE_NAME,
            Packages.VKONTAKTE_PACKAGE_NAME).sorted(), packagesOf("Anna"))
        assertEquals(listOf(Packages.TELEGRAM_PACKAGE_NAME, Packages.VIBER_PACKAGE_NAME).sorted(), packagesOf("Dan"))
        // Eve's null row gives her no accounts.
        assertEquals(emptyList<String>(), packagesOf("Eve"))
        assertEquals(listOf(Packages.VIBER_PACKAGE_NAME), packagesOf("anna"))
    }
}
