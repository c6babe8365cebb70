/*
 * Drives MainActivity end to end under Robolectric against a fake contacts provider, and checks
 * what the app writes to its Room database. For each start, DeviceContacts is registered under the
 * contacts authority. start() resets process state, grants access and passes the first-launch
 * warning; helpers then read cards, popup rows and stored entries. Most waits go through
 * TestHost.idleUntil, while settle() also advances the main looper's clock so animations finish.
 * Tests open their own database handle under the app's database name and close it at the end.
 */
package com.dratadex.soundless

import android.Manifest
import android.app.Activity
import android.arch.persistence.room.Room
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract.Contacts.DISPLAY_NAME
import android.provider.ContactsContract.RawContacts.ACCOUNT_TYPE_AND_DATA_SET
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.dratadex.soundless.core.MessengerContactListAcquirer
import com.dratadex.soundless.core.receiver.BootReceiver
import com.dratadex.soundless.core.resolver.Packages
import com.dratadex.soundless.database.AppDatabase
import com.dratadex.soundless.database.entity.AppSetting
import com.dratadex.soundless.fragment.AddMessengerFragment
import com.dratadex.soundless.view.ContactFullView
import com.dratadex.soundless.view.ContactSimpleView
import com.dratadex.soundless.view.MessengerAccountView
import com.dratadex.soundless.view.MessengerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The device's contacts: one Data row per (display name, account type and data set). */
class DeviceContacts : ContentProvider() {
    /**
     * Returning true reports the provider as ready to serve queries.
     */
    override fun onCreate() = true
    /**
     * Ignores the uri, projection and sort order. It always answers two columns, display name then
     * account type, built from rows.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        // Like the phone's own, it answers only an app that holds READ_CONTACTS.
        if (context!!.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            throw SecurityException("Permission Denial: requires ${Manifest.permission.READ_CONTACTS}")
        return MatrixCursor(arrayOf(DISPLAY_NAME, ACCOUNT_TYPE_AND_DATA_SET)).apply {
            // Only two selections are understood: none returns every row, and an equality on
            // ACCOUNT_TYPE_AND_DATA_SET returns the rows whose second value equals the first
            // argument. The text must match exactly, including the space before the question mark;
            // any other selection yields an empty cursor. With the default rows, the argument
            // "com.whatsapp" matches only the first row.
            rows.filter { selection == null || selection == "$ACCOUNT_TYPE_AND_DATA_SET= ?" && it[1] == args!![0] }
                .forEach { addRow(it) }
        }
    }
    override fun getType(uri: Uri): String? = null
    /**
     * Writes are not supported: insert returns null, and delete and update report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    /**
     * The default rows hold five account rows for three names: one name has three account types,
     * one has one, and one has a type that nothing else uses. start(deviceContacts) replaces the
     * list on the provider it has just built, so a replacement lasts for one test.
     */
    var rows = listOf<Array<String?>>(
        arrayOf("Anna", "com.whatsapp"), arrayOf("Anna", "org.telegram.messenger"), arrayOf("Anna", "com.google"),
        arrayOf("Bob", "com.viber.voip"), arrayOf("Carl", "some.other.account"))
}

/** Contacts and their messengers, from MainActivity on a phone with these device contacts. */
@RunWith(RobolectricTestRunner::class)
class ContactListTest {
    /**
     * The Robolectric application; permissions are granted on it through its shadow.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Kept so a test can drive the activity lifecycle, as the end of messengersOfAContact does.
     */
    private lateinit var screen: ActivityController<MainActivity>

    /**
     * The defaults give a phone with contacts access and the default rows. The listener flag,
     * grants and provider are all set before the activity is built, because setup() runs create
     * through resume at once.
     */
    private fun start(readContacts: Boolean = true, deviceContacts: List<Array<String?>>? = null): MainActivity {
        TestHost.resetProcessState()
        // A connected listener: the restart prompt stays out of these popups.
        BootReceiver.isNotificationListenerConnected.set(true)
        TestHost.grantAll(app)
        if (readContacts) shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // Registered under the contacts authority before the activity starts, so the app's first
        // contacts query already reaches it.
        val provider = Robolectric.setupContentProvider(DeviceContacts::class.java, "com.android.contacts")
        deviceContacts?.let { provider.rows = it }
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = screen.get()
        TestHost.passFirstLaunchWarning(activity)
        return activity
    }

    /**
     * A separate Room handle on the app's database file. Main-thread queries are allowed because
     * assertions read it directly from the test. Callers must close it.
     */
    private fun database() = Room.databaseBuilder(app, AppDatabase::class.java, MainActivity.DATABASE_NAME)
        .allowMainThreadQueries().build()

    /**
     * Every child of selected_contacts_layout is cast to ContactFullView; any other child type
     * throws ClassCastException.
     */
    private fun cards(activity: MainActivity): List<ContactFullView> =
        activity.findViewById<ViewGroup>(R.id.selected_contacts_layout).let { list ->
            (0 until list.childCount).map { list.getChildAt(it) as ContactFullView }
        }

    /**
     * Opens the add-contact popup and waits until its list holds exactly entries rows, so loading
     * has finished before the caller inspects it. The list is looked up again on each check, since
     * it exists only while the popup is open.
     */
    private fun openAddContact(activity: MainActivity, entries: Int): ViewGroup {
        activity.findViewById<View>(R.id.main_activity_add_contact_button).performClick()
        TestHost.idleUntil("$entries device contacts") {
            activity.findViewById<ViewGroup?>(R.id.add_contact_list)?.childCount == entries
        }
        return activity.findViewById(R.id.add_contact_list)
    }

    /**
     * Names of the rows still visible, in list order. Typing a name hides rows rather than
     * removing them, which rowsLoadedWhileANameIsTypedComeBackOnClear relies on.
     */
    private fun shownEntries(list: ViewGroup) = (0 until list.childCount).map { list.getChildAt(it) as ContactSimpleView }
        .filter { it.visibility == View.VISIBLE }.map { it.contact.name }

    /**
     * Adds one device contact and one typed contact through the add-contact popup, then checks
     * what was stored for each.
     */
    @Test
    fun addAContact() {
        val activity = start()
        // 3 rows: the five default account rows group into three distinct names.
        val list = openAddContact(activity, 3)
        assertEquals(listOf("Anna", "Bob", "Carl"), shownEntries(list))
        val anna = list.getChildAt(0) as ContactSimpleView
        // The first name's row lists phone and SMS as well as its two messenger account types; its
        // third account type adds nothing.
        assertEquals(setOf("Phone", "SMS", "WhatsApp", "Telegram"),
            anna.findViewById<TextView>(R.id.contact_simple_packages_list_view).text.split(", ").toSet())
        assertEquals("Carl", (list.getChildAt(2) as ContactSimpleView).contact.name)
        // A name whose only account type is not a known messenger still gets a row, with no
        // accounts.
        assertEquals(0, (list.getChildAt(2) as ContactSimpleView).contact.accounts.size)

        val name = activity.findViewById<EditText>(R.id.add_contact_name_edit_text)
        val newContact = activity.findViewById<TextView>(R.id.add_contact_new_contact_view)
        // Case is ignored when filtering: "aN" keeps only the first name, and the typed text is
        // offered as a new contact.
        name.setText("aN")
        assertEquals(listOf("Anna"), shownEntries(list))
        assertEquals(View.VISIBLE, newContact.visibility)
        assertEquals("New contact \"aN\"", newContact.text.toString())
        // An empty field hides the new-contact offer and shows every row again.
        name.setText("")
        assertEquals(View.GONE, newContact.visibility)
        assertEquals(listOf("Anna", "Bob", "Carl"), shownEntries(list))

        // Category spinner position 0 is stored as category 0, which is checked below.
        activity.findViewById<Spinner>(R.id.add_contact_category_spinner).setSelection(0)
        anna.performClick()
        TestHost.idleUntil("Anna's card") { cards(activity).size == 1 }
        // Picking a row closes the popup.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.popup_view).visibility)
        assertEquals("Anna", cards(activity)[0].findViewById<TextView>(R.id.contact_name).text.toString())

        // Anna is listed now, so she is no longer offered; a typed name saves a new contact.
        val again = openAddContact(activity, 2)
        assertEquals(listOf("Bob", "Carl"), shownEntries(again))
        activity.findViewById<EditText>(R.id.add_contact_name_edit_text).setText("Zed")
        activity.findViewById<View>(R.id.add_contact_new_contact_view).performClick()
        TestHost.idleUntil("Zed's card") { cards(activity).size == 2 }

        val db = database()
        // Entries are keyed by name; getValue throws if a contact was not stored.
        val entries = db.contactDao().getAlwaysRingingContactEntries().associateBy { it.contact.name }
        db.close()
        assertEquals(0, entries.getValue("Anna").contact.category)
        // Phone and SMS are stored next to the device's messenger accounts.
        assertEquals(setOf(Packages.PHONE_PACKAGE_NAME, Packages.SMS_PACKAGE_NAME, Packages.WHATSAPP_PACKAGE_NAME,
            Packages.TELEGRAM_PACKAGE_NAME), entries.getValue("Anna").messengerAccounts.map { it.packageName }.toSet())
        assertEquals(setOf("Anna"), entries.getValue("Anna").messengerAccounts.map { it.accountName }.toSet())
        // The typed contact keeps the spinner's default, stored as 1, and has no accounts.
        assertEquals(1, entries.getValue("Zed").contact.category)
        assertEquals(0, entries.getValue("Zed").messengerAccounts.size)
    }

    /**
     * With 25 device contacts the list fills in portions. A name typed between portions must also
     * hide the rows that arrive later, and clearing it must show all 25 in order.
     */
    @Test
    fun rowsLoadedWhileANameIsTypedComeBackOnClear() {
        // Numbers 10 to 34 give 25 names; every number has two digits, so sorting by name matches
        // sorting by number.
        val neighbours = (10..34).map { "Neighbour $it" }
        val activity = start(deviceContacts = neighbours.map { arrayOf(it, "com.google") })
        activity.findViewById<View>(R.id.main_activity_add_contact_button).performClick()
        // One main-thread task at a time: the name is typed right after the first portion, before the rest.
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 10_000
        // 20 is the first portion this test expects. The loop stops as soon as that many rows
        // exist.
        while (activity.findViewById<ViewGroup?>(R.id.add_contact_list)?.childCount != 20) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for the first 20 rows")
            // Running one task at a time stops later portions from being added before the name is
            // typed. When the looper is idle the loader is still working off the main thread, so
            // the test only sleeps.
            if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
        }
        val list = activity.findViewById<ViewGroup>(R.id.add_contact_list)
        activity.findViewById<EditText>(R.id.add_contact_name_edit_text).setText("Quill")
        TestHost.idleUntil("the rest of the rows") { list.childCount == 25 }
        // No name contains "Quill", so every row is hidden, including the 5 added after typing.
        assertEquals(listOf<String>(), shownEntries(list))
        activity.findViewById<View>(R.id.add_contact_clear_name_edit_button).performClick()
        assertEquals(neighbours, shownEntries(list))
    }

    /**
     * Without contacts access, each tap on add asks for it. The test answers in three ways, one
     * per round.
     */
    @Test
    fun asksForTheContactsWhenNotGranted() {
        val activity = start(readContacts = false)
        // null: the request is interrupted, and the answer holds no results.
        for (granted in listOf(null, false, true)) {
            activity.findViewById<View>(R.id.main_activity_add_contact_button).performClick()
            // Only READ_CONTACTS is requested. The third round's request is also made before
            // access is granted.
            assertEquals(listOf(Manifest.permission.READ_CONTACTS),
                shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
            // The system's permission screen answers.
            if (granted == true) shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
            // The answer is delivered as the platform's permission activity returns it: an intent
            // with matching arrays of permission names and results.
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                    if (granted == null) arrayOf() else arrayOf(Manifest.permission.READ_CONTACTS))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", when (granted) {
                    null -> intArrayOf()
                    true -> intArrayOf(PackageManager.PERMISSION_GRANTED)
                    false -> intArrayOf(PackageManager.PERMISSION_DENIED)
                }))
            // Refused, the popup still opens, for a typed name; granted, it offers the device contacts.
            TestHost.idleUntil("the add-contact popup") {
                // Without access the popup's list stays at 0 rows; with access the 3 default names
                // load.
                activity.findViewById<ViewGroup?>(R.id.add_contact_list)?.childCount == if (granted == true) 3 else 0
            }
            // A tap on the background closes the popup, so the next round starts with it closed.
            activity.findViewById<View>(R.id.add_contact_background).performClick()
            assertEquals(View.GONE, activity.findViewById<View>(R.id.popup_view).visibility)
        }
    }

    /**
     * Adds a contact by typed name and returns its card. It waits for one more card than before,
     * so it works when cards already exist, and it finds the card by name rather than by position.
     * The card's contact must already be loaded.
     */
    private fun addTypedContact(activity: MainActivity, name: String): ContactFullView {
        val count = cards(activity).size
        activity.findViewById<View>(R.id.main_activity_add_contact_button).performClick()
        TestHost.idleUntil("the add-contact popup") { activity.findViewById<View?>(R.id.add_contact_name_edit_text) != null }
        activity.findViewById<EditText>(R.id.add_contact_name_edit_text).setText(name)
        activity.findViewById<View>(R.id.add_contact_new_contact_view).performClick()
        TestHost.idleUntil("$name's card") { cards(activity).size == count + 1 }
        return cards(activity).first { it.contact.value!!.contactName == name }
    }

    /**
     * The main spinner sets which categories may call: position p stores p - 1, from "-1" at
     * position 0 to "2" at position 3.
     */
    @Test
    fun whoCanCallYou() {
        val activity = start()
        val spinner = activity.findViewById<Spinner>(R.id.main_activity_category_spinner)
        val disabled = activity.findViewById<View>(R.id.main_activity_app_disabled_view)
        val empty = activity.findViewById<View>(R.id.main_activity_list_empty_view)
        val db = database()
        // Read through the test's own handle; null when the setting row is missing.
        fun stored() = db.appSettingsDao().getSetting(AppSetting.ALLOWED_TO_CALL_CATEGORY)?.value
        // A fresh start stores 1.
        assertEquals("1", stored())
        val toasts = listOf("Nobody can call you now", "Only most important contacts can call you",
            "Most important and important contacts can call you", "All contacts in the list can call you")
        for ((position, toast) in toasts.withIndex()) {
            spinner.setSelection(position)
            // The toast is shown from a main-thread task, so the looper is idled before the toast
            // is read.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
            // The value is written off the main thread, hence the wait; position 0 stores "-1".
            TestHost.idleUntil("category ${position - 1} stored") { stored() == "${position - 1}" }
            // With no contacts yet, position 0 shows the disabled view, and every other position
            // shows the empty-list view.
            assertEquals(if (position == 0) View.VISIBLE else View.GONE, disabled.visibility)
            assertEquals(if (position == 0) View.GONE else View.VISIBLE, empty.visibility)
        }

        // An important contact rings with "important" or "all", not with "most important" or "nobody".
        val card = addTypedContact(activity, "Zed")
        val active = card.findViewById<View>(R.id.contact_full_notifications_active_view)
        val off = card.findViewById<View>(R.id.contact_full_notifications_off_view)
        assertEquals(View.GONE, empty.visibility)
        // The loop above left the spinner at position 3, so the new card starts active.
        assertEquals(View.VISIBLE, active.visibility)
        // Position p stores p - 1 against the contact's category 1. Position 2 stores 1, which is
        // not below 1, so the contact rings; position 1 stores 0 and the card shows off.
        for ((position, rings) in listOf(1 to false, 2 to true, 3 to true, 0 to false)) {
            spinner.setSelection(position)
            TestHost.idleUntil("the card ${if (rings) "active" else "off"} at $position") {
                active.visibility == (if (rings) View.VISIBLE else View.GONE) &&
                    off.visibility == (if (rings) View.GONE else View.VISIBLE)
            }
        }
        // With a contact in the list, position 0 no longer shows the disabled view either.
        assertEquals(listOf(View.GONE, View.GONE), listOf(disabled.visibility, empty.visibility))
        db.close()
    }

    /**
     * Expands a typed contact's card, moves it to another category and collapses it. It then
     * dismisses the remove confirmation twice before confirming it.
     */
    @Test
    fun contactCard() {
        val activity = start()
        val card = addTypedContact(activity, "Zed")
        val more = card.findViewById<View>(R.id.contact_full_expand_more_button)
        val less = card.findViewById<View>(R.id.contact_full_expand_less_button)
        val remove = card.findViewById<View>(R.id.contact_remove_button)
        val volume = card.findViewById<View>(R.id.contact_full_volume_section)
        // The volume section shows only while the card is expanded.
        assertEquals(View.GONE, volume.visibility)

        more.performClick()
        // Expanding swaps more for less and reveals remove and volume.
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE, View.VISIBLE),
            listOf(more, less, remove, volume).map { it.visibility })
        // The important contact is offered the two other categories.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE), listOf(R.id.contact_full_change_category_most_important,
            R.id.contact_full_change_category_important, R.id.contact_full_change_category_least_important)
            .map { card.findViewById<View>(it).visibility })
        // The contact is in category 1, so the change buttons offer 0 and 2. Choosing 0 stores it
        // and collapses the card, after which the buttons offer 1 and 2.
        card.findViewById<View>(R.id.contact_full_change_category_most_important).performClick()
        val db = database()
        // This handle stays open for the rest of the test.
        TestHost.idleUntil("the category stored") { db.contactDao().getAllContacts().single().category == 0 }
        TestHost.idleUntil("the card collapsed") { remove.visibility == View.GONE }
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.contact_full_category_icon_most_important).visibility)
        assertEquals(View.GONE, card.findViewById<View>(R.id.contact_full_category_icon_important).visibility)
        assertEquals(View.GONE, card.findViewById<View>(R.id.contact_full_change_category_most_important).visibility)
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.contact_full_change_category_important).visibility)

        more.performClick()
        less.performClick()
        // Collapsing hides remove again.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), listOf(more, less, remove).map { it.visibility })

        // Cancel and a tap on the background keep the contact; confirming removes it.
        for (close in listOf(R.id.confirmation_cancel_button, R.id.confirmation_background, R.id.confirmation_confirm_button)) {
            // Each round expands the card again, since the remove button is shown only while
            // expanded.
            more.performClick()
            remove.performClick()
            TestHost.idleUntil("the confirmation") { activity.findViewById<View?>(R.id.confirmation_message_view) != null }
            assertEquals("Remove Zed from the list?",
                activity.findViewById<TextView>(R.id.confirmation_message_view).text.toString())
            activity.findViewById<View>(close).performClick()
            TestHost.idleUntil("the popup closed") { activity.findViewById<View?>(R.id.confirmation_message_view) == null }
            assertEquals(View.GONE, activity.findViewById<View>(R.id.popup_view).visibility)
            if (close != R.id.confirmation_confirm_button) {
                // Idling 100 ms lets anything the dismissal queued run before the card count is
                // checked.
                TestHost.idleFor(100)
                assertEquals(1, cards(activity).size)
                // Collapsing makes every round start from the same state.
                less.performClick()
            }
        }
        // Confirming is the last round; its card leaves the list once the removal has run.
        TestHost.idleUntil("the card removed") { cards(activity).isEmpty() }
        assertEquals(0, db.contactDao().getAllContacts().size)
        db.close()
    }

    /** Serves the main looper with its clock running, so animations move on. */
    private fun settle(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Each pass moves the main looper's clock by 100 ms, checks, then sleeps briefly so
            // worker threads can post. It fails after 10 seconds of wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /**
     * Package names of the card's messenger chips. Children that are not MessengerView, such as
     * the add button at the end, are skipped; every chip must have a package.
     */
    private fun messengers(card: ContactFullView) = (0 until card.messengerListView.childCount)
        .map { card.messengerListView.getChildAt(it) }.filterIsInstance<MessengerView>()
        .map { it.messengerPackage!!.packageName }

    /**
     * All children of the expanded accounts view are cast to MessengerAccountView.
     */
    private fun accountRows(card: ContactFullView) = (0 until card.messengerExpandedAccountsView.childCount)
        .map { card.messengerExpandedAccountsView.getChildAt(it) as MessengerAccountView }

    private fun rowName(row: MessengerAccountView) = row.findViewById<TextView>(R.id.messenger_account_name_view).text.toString()

    /**
     * Stored accounts as "package:name" strings. single() requires exactly one contact in the
     * database, which is true in the tests that call it.
     */
    private fun accounts(db: AppDatabase) = db.contactDao().getAlwaysRingingContactEntries().single().messengerAccounts
        .map { "${it.packageName}:${it.accountName}" }.toSet()

    /** Opens the add-messenger popup with [open], picks [position], types [name] and confirms; returns the types offered. */
    private fun addMessenger(activity: MainActivity, open: View, position: Int, name: String): List<String> {
        open.performClick()
        TestHost.idleUntil("the add-messenger popup") { activity.findViewById<View?>(R.id.add_messenger_ok_button) != null }
        val spinner = activity.findViewById<Spinner>(R.id.add_messenger_type_spinner)
        // The adapter's items are read before a choice is made, so callers can check which types
        // were offered.
        val types = (0 until spinner.adapter.count).map { spinner.adapter.getItem(it).toString() }
        spinner.setSelection(position)
        activity.findViewById<EditText>(R.id.add_messenger_name_edit_text).setText(name)
        activity.findViewById<View>(R.id.add_messenger_ok_button).performClick()
        // The popup counts as closed once its OK button has left the hierarchy.
        TestHost.idleUntil("the popup closed") { activity.findViewById<View?>(R.id.add_messenger_ok_button) == null }
        return types
    }

    /**
     * Without contacts access, the add-messenger popup gives a name field but no contact
     * suggestions.
     */
    @Test
    fun withoutContactsAccessAMessengerTakesATypedName() {
        val activity = start(readContacts = false)
        // The contact is added through the view model directly, because the add-contact popup
        // would ask for access first.
        activity.viewModel.requestContactAdd(MessengerContactListAcquirer.ContactWithAccounts("Zed", emptyList()), 1, 5)
        TestHost.idleUntil("Zed's card") { cards(activity).size == 1 }
        val card = cards(activity)[0]
        // The last child of the messenger list is the add button.
        card.messengerListView.getChildAt(card.messengerListView.childCount - 1).performClick()
        TestHost.idleUntil("the add-messenger popup") { activity.findViewById<View?>(R.id.add_messenger_ok_button) != null }
        activity.findViewById<Spinner>(R.id.add_messenger_type_spinner).setSelection(3)
        // settle() advances the looper clock, so clock-driven work after the selection can finish.
        settle("WhatsApp chosen") { activity.findViewById<View>(R.id.add_messenger_name_edit_section).visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.add_messenger_contacts_suggestion_section).visibility)
        activity.findViewById<EditText>(R.id.add_messenger_name_edit_text).setText("Zed W")
        activity.findViewById<View>(R.id.add_messenger_ok_button).performClick()
        val db = database()
        // Spinner position 3 is stored under the package checked here, with the typed name.
        TestHost.idleUntil("the WhatsApp account") { accounts(db) == setOf("com.whatsapp:Zed W") }
        db.close()
    }

    /**
     * Walks one contact's messenger section through add, expand, rename, remove and hide, checking
     * the card and the stored accounts at each step. It ends by closing the screen while
     * suggestions are still loading.
     */
    @Test
    fun messengersOfAContact() {
        val activity = start()
        val card = addTypedContact(activity, "Zed")
        // Taken once; the same add button is used again throughout the test.
        val addButton = card.messengerListView.getChildAt(card.messengerListView.childCount - 1)
        val db = database()

        // Add a messenger: the name comes from a suggestion, OK only with a name.
        addButton.performClick()
        TestHost.idleUntil("the add-messenger popup") { activity.findViewById<View?>(R.id.add_messenger_ok_button) != null }
        val ok = activity.findViewById<View>(R.id.add_messenger_ok_button)
        val name = activity.findViewById<EditText>(R.id.add_messenger_name_edit_text)
        val suggestions = activity.findViewById<ViewGroup>(R.id.add_messenger_contacts_suggestion_list)
        fun suggested() = (0 until suggestions.childCount).map { (suggestions.getChildAt(it) as ContactSimpleView).contact.name }
        val spinner = activity.findViewById<Spinner>(R.id.add_messenger_type_spinner)
        // 8 types are offered while the contact has no messenger; a type the contact already has
        // is left out of later lists.
        assertEquals(8, spinner.adapter.count)
        // OK starts disabled because the name is empty.
        assertFalse(ok.isEnabled)
        spinner.setSelection(1)
        // Position 1 suggests all three default names. Position 3 suggests only the name whose
        // rows include that messenger's account type.
        TestHost.idleUntil("phone suggestions") { suggested() == listOf("Anna", "Bob", "Carl") }
        spinner.setSelection(3)
        TestHost.idleUntil("WhatsApp suggestions") { suggested() == listOf("Anna") }
        assertFalse(ok.isEnabled)
        // Tapping a suggestion fills the name and so enables OK; the clear button empties the name
        // and disables OK again.
        suggestions.getChildAt(0).performClick()
        assertEquals("Anna", name.text.toString())
        assertTrue(ok.isEnabled)
        activity.findViewById<View>(R.id.add_messenger_clear_name_edit_button).performClick()
        assertFalse(ok.isEnabled)
        // Typing the same name by hand is enough to enable OK.
        name.setText("Anna")
        ok.performClick()
        settle("the WhatsApp messenger") { messengers(card) == listOf(Packages.WHATSAPP_PACKAGE_NAME) }
        assertEquals(setOf("com.whatsapp:Anna"), accounts(db))

        // One type is already taken, so this list is one shorter; position 5 is the type asserted
        // below.
        val types = addMessenger(activity, addButton, 5, "Tom")
        assertFalse("WhatsApp" in types)
        assertEquals("Telegram", types[5])
        settle("the Telegram messenger") { messengers(card).size == 2 }
        assertEquals(setOf("com.whatsapp:Anna", "org.telegram.messenger:Tom"), accounts(db))

        // Expand WhatsApp and add an account to it.
        val whatsapp = card.messengerListView.getChildAt(0) as MessengerView
        // Expanding a messenger moves it out of the chip list into the expanded section, so only
        // the other package is still listed.
        whatsapp.performClick()
        settle("WhatsApp expanded") { accountRows(card).size == 1 }
        assertEquals(View.VISIBLE, card.messengerExpandedView.visibility)
        assertEquals("WhatsApp", card.findViewById<TextView>(R.id.contact_full_messenger_expanded_name_view).text.toString())
        assertEquals(listOf(Packages.TELEGRAM_PACKAGE_NAME), messengers(card))
        // The account button in the expanded section offers only that section's messenger type, at
        // position 0.
        assertEquals(listOf("WhatsApp"), addMessenger(activity,
            card.findViewById(R.id.contact_full_add_messenger_account_button_card), 0, "Bea"))
        settle("the second account") { accountRows(card).size == 2 }
        assertEquals(listOf("Anna", "Bea"), accountRows(card).map { rowName(it) })

        // Rename an account with the OK button; an empty name given with the editor action removes it.
        val (anna, bea) = accountRows(card)
        // Tapping the name puts the row into edit mode. OK updates the row at once, and the
        // database later.
        anna.findViewById<View>(R.id.messenger_account_name_view).performClick()
        anna.findViewById<EditText>(R.id.messenger_account_name_edit).setText("Anna W")
        anna.findViewById<View>(R.id.messenger_account_edit_ok_button).performClick()
        assertEquals("Anna W", rowName(anna))
        settle("the renamed account") { "com.whatsapp:Anna W" in accounts(db) }
        bea.findViewById<View>(R.id.messenger_account_name_view).performClick()
        // An empty name confirmed with IME_ACTION_DONE removes the account instead of renaming it.
        bea.findViewById<EditText>(R.id.messenger_account_name_edit).apply { setText(""); onEditorAction(EditorInfo.IME_ACTION_DONE) }
        settle("the emptied account removed") { accountRows(card).size == 1 }
        assertEquals(setOf("com.whatsapp:Anna W", "org.telegram.messenger:Tom"), accounts(db))

        // Expanding Telegram puts WhatsApp back in the list; hiding Telegram puts it back in order.
        val telegram = card.messengerListView.getChildAt(0) as MessengerView
        telegram.performClick()
        settle("Telegram expanded") { accountRows(card).map { rowName(it) } == listOf("Tom") }
        assertEquals(listOf(Packages.WHATSAPP_PACKAGE_NAME), messengers(card))
        card.findViewById<View>(R.id.contact_full_messenger_hide_button).performClick()
        settle("Telegram back in order") { card.messengerExpandedView.visibility == View.GONE }
        // One more second of looper time lets anything queued by the hide finish before the order
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf(Packages.WHATSAPP_PACKAGE_NAME, Packages.TELEGRAM_PACKAGE_NAME), messengers(card))

        // Removing Telegram's only account removes the messenger.
        telegram.performClick()
        settle("Telegram expanded") { accountRows(card).size == 1 }
        // Removing the only account also closes the expanded section.
        accountRows(card)[0].findViewById<View>(R.id.messenger_account_remove_button).performClick()
        settle("Telegram gone") { card.messengerExpandedView.visibility == View.GONE }
        assertEquals(setOf("com.whatsapp:Anna W"), accounts(db))
        assertEquals(listOf(Packages.WHATSAPP_PACKAGE_NAME), messengers(card))

        // Remove the messenger.
        whatsapp.performClick()
        settle("WhatsApp expanded") { accountRows(card).size == 1 }
        assertEquals("Anna W", rowName(accountRows(card)[0]))
        // The messenger's remove button drops it together with all its accounts, leaving none
        // stored and no chips.
        card.findViewById<View>(R.id.contact_full_messenger_remove_button).performClick()
        settle("WhatsApp removed") { card.messengerExpandedView.visibility == View.GONE }
        assertEquals(emptySet<String>(), accounts(db))
        assertEquals(emptyList<String>(), messengers(card))
        // Closed here because the last part does not read the database.
        db.close()

        // Closed with the screen while a batch of suggestions waits for the main thread, the popup lets their worker end.
        addButton.performClick()
        TestHost.idleUntil("the add-messenger popup") { activity.findViewById<View?>(R.id.add_messenger_ok_button) != null }
        // Position 1 suggests from every device contact, which starts a worker inside
        // AddMessengerFragment.
        activity.findViewById<Spinner>(R.id.add_messenger_type_spinner).setSelection(1)
        // The one live thread with an AddMessengerFragment frame on its stack; null when there is
        // none, or more than one.
        fun worker() = Thread.getAllStackTraces().filter { (_, stack) ->
            stack.any { it.className.startsWith(AddMessengerFragment::class.java.name) } }.keys.singleOrNull()
        settle("the suggestion worker") { worker() != null }
        val suggestionWorker = worker()!!
        val end = System.currentTimeMillis() + 10_000
        // This loop only checks wall time and never runs the looper, so the batch the worker
        // posted stays unprocessed.
        while (suggestionWorker.state != Thread.State.WAITING) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for the posted batch")
            Thread.sleep(10)
        }
        // Pause, stop and destroy must release the blocked worker; the test then waits for the
        // thread to end.
        screen.pause().stop().destroy()
        TestHost.idleUntil("the suggestion worker's end") { !suggestionWorker.isAlive }
    }
}
