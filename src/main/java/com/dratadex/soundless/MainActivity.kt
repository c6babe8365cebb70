/*
 * Hosts the main screen and walks the user through a chain of system permission prompts before it
 * builds the contact list. onCreate boots the Model on a background thread, then starts the chain
 * at requestNotificationListenerPermission. Each step either opens a settings screen, whose result
 * onActivityResult routes to the next step by request code, or moves straight on, until
 * initializeUi runs. initializeUi shows a one-time warning on first launch. startUIInitialization
 * then fills the list from the view model or from built-in demo contacts, and sets up the category
 * spinner whose position is stored as the allowed-to-call setting. Fragment popups go into the
 * popup_view container through runPopupView and come out through closePopupView.
 */
package com.dratadex.soundless

import android.Manifest
import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.app.NotificationManager
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.arch.persistence.room.Room
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.preference.PreferenceManager
import android.provider.Settings
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.ads.AdView
import com.judemanutd.autostarter.AutoStartPermissionHelper
import com.dratadex.soundless.core.AppViewModel
import com.dratadex.soundless.core.ContactCategory
import com.dratadex.soundless.core.MessengerContactListAcquirer
import com.dratadex.soundless.core.Model
import com.dratadex.soundless.core.receiver.BootReceiver
import com.dratadex.soundless.core.representation.ContactRepresentation
import com.dratadex.soundless.core.resolver.PackageFacebook
import com.dratadex.soundless.core.resolver.PackagePhone
import com.dratadex.soundless.core.resolver.PackageSMS
import com.dratadex.soundless.core.resolver.PackageTelegram
import com.dratadex.soundless.core.resolver.PackageViber
import com.dratadex.soundless.core.resolver.PackageWhatsapp
import com.dratadex.soundless.core.resolver.Packages
import com.dratadex.soundless.core.service.NotificationListener
import com.dratadex.soundless.database.AppDatabase
import com.dratadex.soundless.database.entity.AppSetting
import com.dratadex.soundless.database.entity.Contact
import com.dratadex.soundless.database.entity.MessengerAccount
import com.dratadex.soundless.fragment.AddContactFragment
import com.dratadex.soundless.fragment.ConfirmationFragment
import com.dratadex.soundless.fragment.DemoVersionLimitationDescriptionFragment
import com.dratadex.soundless.fragment.LocaleWarningFragment
import com.dratadex.soundless.fragment.MessengerNotificationWarningFragment
import com.dratadex.soundless.fragment.RestartNotificationListenerFragment
import com.dratadex.soundless.fragment.SettingsFragment
import com.dratadex.soundless.view.ContactFullView

import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

class MainActivity : AppCompatActivity() {
    private lateinit var adView: AdView

    private lateinit var content: LinearLayout

    private lateinit var allContactsView: View

    private lateinit var selectedContactsView: LinearLayout

    private lateinit var addContactButton: Button

    private lateinit var appDisabledView: View

    private lateinit var listEmptyView: View

    private lateinit var settingsButton: Button

    private lateinit var categorySpinner: Spinner

    /**
     * True only for the demo flavor; set once in onCreate.
     */
    var isVersionDemo: Boolean = false
        private set

    /**
     * True for both the demo and the pro flavor; when false, initializeAddButton switches the add
     * button to the limitation popup once the list holds three contacts.
     */
    var isVersionFull: Boolean = false
        private set

    lateinit var viewModel: AppViewModel

    /**
     * Action run once READ_CONTACTS is settled. onAddContactClick stores it before asking, because
     * the answer to a runtime request arrives in onRequestPermissionsResult, which runs it from
     * there.
     */
    private var readContactsPermissionListener: () -> Unit = { }

    /**
     * Shared by the view model's list and the demo list; the !! means a null emission throws
     * instead of clearing the screen.
     */
    private val contactListObserver = Observer<List<LiveData<ContactRepresentation>>> { contactList ->
        updateContactList(contactList!!)
    }

    /**
     * Durations in milliseconds for ObjectAnimator calls; showAddContactButton uses the regular
     * one and the list fade-in in startUIInitialization uses the extra-long one.
     */
    var regularAnimationDuration = 150L
    var shortAnimationDuration = 100L
    var longAnimationDuration = 250L
    var extraLongAnimationDuration = 400L

    private var contactViewList = ArrayList<ContactFullView>()

    private var doLoadAd = AtomicBoolean(true)
    /**
     * Set on the main thread at the end of startUIInitialization; onResume reads it so the
     * listener-connection check starts only once the UI exists.
     */
    internal val isUiInitialized = AtomicBoolean(false)
    /**
     * Read from the delayed check threads, hence atomic; it is true between onPause and the next
     * onResume, and a check that wakes while it is true shows nothing.
     */
    private var isPaused = AtomicBoolean(false)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        content = findViewById(R.id.all_contacts_list_layout)

        allContactsView = findViewById(R.id.all_contacts_layout)

        selectedContactsView = findViewById(R.id.selected_contacts_layout)

        addContactButton = findViewById(R.id.main_activity_add_contact_button)

        appDisabledView = findViewById(R.id.main_activity_app_disabled_view)

        listEmptyView = findViewById(R.id.main_activity_list_empty_view)

        settingsButton = findViewById(R.id.main_activity_settings_button)

        categorySpinner = findViewById(R.id.main_activity_category_spinner)

        adView = findViewById(R.id.adView)

        categorySpinner.background.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)

        isVersionDemo = BuildConfig.FLAVOR == "demo"
        // Worked: flavor demo gives isVersionDemo true and isVersionFull true; pro gives false and
        // true; any other flavor gives false for both.
        isVersionFull = if (isVersionDemo) {
            true
        } else {
            BuildConfig.FLAVOR == "pro"
        }


        stopService(Intent(this, NotificationListener::class.java))

        viewModel = ViewModelProviders.of(this).get(AppViewModel::class.java)

        viewModel.requestInit(this)

        //  run model boot
        Thread {
            // Model.boot runs off the main thread; the permission chain starts only after it
            // returns.
            Model.boot(applicationContext, false)

            this@MainActivity.runOnUiThread {
                // When BootReceiver started this activity with its restart extra, the restart
                // message is shown first and the chain starts from the message's end listener.
                if (intent.hasExtra(BootReceiver.restartNotificationListenerExtra)) {
                    showRestartNotificationListenerMessage {

                        requestNotificationListenerPermission()
                    }
                } else {
                    requestNotificationListenerPermission()
                }
            }

        }.start()


    }

    /**
     * Shown without a back-stack entry, so popping the "popup" back stack does not pop it;
     * closePopupView still clears its view by emptying the container.
     */
    private fun showRestartNotificationListenerMessage(endListener: () -> Unit = { }) {
        val fragment = RestartNotificationListenerFragment()
        fragment.endListener = endListener
        runPopupView(fragment, false)
    }

    private fun showMessengerNotificationWarning(closeListener: () -> Unit) {
        val fragment = MessengerNotificationWarningFragment()
        fragment.closeListener = closeListener
        runPopupView(fragment)
    }

    /**
     * The warning's close listener first clears the popup and then continues with the caller's
     * step; initializeUi passes startUIInitialization here.
     */
    private fun onFirstLaunch(closeListener: () -> Unit) {
        showMessengerNotificationWarning {
            closePopupView()
            closeListener()
        }

    }


    private fun showLocaleWarning(closeListener: () -> Unit) {
        runPopupView(LocaleWarningFragment()
                .withCloseListener(closeListener), addToBackStack = true)
    }

    private fun showPermissionMessage(messageId: Int, positiveButtonMessageId: Int, runAfter: () -> Unit) {
        showPermissionMessage(getString(messageId), positiveButtonMessageId, runAfter)
    }

    /**
     * Not cancelable, so the only way out is the positive button, which runs runAfter; the chain
     * does not advance until it is pressed.
     */
    private fun showPermissionMessage(message: String, positiveButtonMessageId: Int, runAfter: () -> Unit) {
        AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveButtonMessageId) { _, _ ->
                    runAfter()
                }
                .create().show()
    }

    /**
     * First step of the chain: notification listener access (request code NOTIFICATION_LISTENER).
     * If that is already granted, the Do Not Disturb access step is skipped and the chain goes
     * straight to power restrictions.
     */
    internal fun requestNotificationListenerPermission() {

        // The secure setting holds the flattened names of the enabled listeners; a substring test
        // on it decides access, and a null setting counts as not granted.
        var isNotificationListenerEnabled = false

        val listenerComponent = ComponentName(this, NotificationListener::class.java)
        val enabledListeners = Settings.Secure.getString(contentResolver, "enabled_notification_listeners")
        if (enabledListeners != null) {
            isNotificationListenerEnabled = enabledListeners.contains(listenerComponent.flattenToString())
        }

        if (!isNotificationListenerEnabled) {
            showPermissionMessage(R.string.grant_notification_permissions_message,
                    R.string.grant_permissions_positive_button) {
                val intentNotificationSettings = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                // The result comes back to onActivityResult with this code, which goes on to
                // requestAccessNotificationPolicy.
                startActivityForResult(intentNotificationSettings, PERMISSIONS_REQUEST_NOTIFICATION_LISTENER)
            }
        } else {
            requestNoPowerRestrictions()
        }


    }

    /**
     * Asks once per process: noPowerRestrictionAsked lives in the companion object, so a later
     * pass through the chain goes straight to auto-start. The flag is set before the check, so an
     * app that is already exempt also counts as asked.
     */
    private fun requestNoPowerRestrictions() {
        if (noPowerRestrictionAsked) {
            requestAutoStartPermission()
        } else {
            noPowerRestrictionAsked = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // isIgnoringBatteryOptimizations is queried on a worker thread, and the dialog is
                // posted back to the UI thread.
                Thread {
                    val pm = applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
                    val packageName = applicationContext.packageName
                    if (!pm.isIgnoringBatteryOptimizations(packageName)) runOnUiThread {

                        showPermissionMessage(String.format(getString(R.string.grant_no_power_restrictions_message),
                                getString(R.string.app_name)),
                                R.string.set_no_power_restriction) {
                            // Opens the system list of battery optimization settings;
                            // onActivityResult maps this request code to
                            // requestAutoStartPermission.
                            val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                            startActivityForResult(intent,
                                    PERMISSIONS_REQUEST_NO_POWER_RESTRICTIONS)
                        }
                    } else
                        requestAutoStartPermission()
                }.start()
            } else {
                requestAutoStartPermission()
            }
        }
    }

    /**
     * Last step before the UI, asked once per process through autoStartAsked, like the power step.
     * The worker thread checks the view model's stored flag and the AutoStartPermissionHelper
     * device check; only when both call for it does a dialog open the device's auto-start screen,
     * whose result reaches initializeUi through onActivityResult.
     */
    internal fun requestAutoStartPermission() {
        if (autoStartAsked) {
            initializeUi()
        } else {
            autoStartAsked = true
            Thread {
                if (!viewModel.isAutoStartPermissionGranted
                        && AutoStartPermissionHelper.getInstance().isAutoStartPermissionRequired(this@MainActivity)) {
                    this@MainActivity.runOnUiThread {
                        showPermissionMessage(R.string.grant_auto_start_permissions_message,
                                R.string.grant_permissions_positive_button) {
                            AutoStartPermissionHelper.getInstance().getAutoStartPermission(this@MainActivity,
                                    PERMISSIONS_REQUEST_AUTO_START)
                        }
                    }
                } else {
                    this@MainActivity.runOnUiThread {
                        initializeUi()
                    }
                }
            }.start()
        }

    }

    /**
     * Routes each settings-screen result to the next step by request code alone; resultCode and
     * data are ignored, so leaving a screen without granting still advances the chain. Order:
     * listener (101), notification policy (104), power (103), auto-start (102), then the UI.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        when (requestCode) {
            PERMISSIONS_REQUEST_NOTIFICATION_POLICY -> requestNoPowerRestrictions()
            PERMISSIONS_REQUEST_NOTIFICATION_LISTENER -> requestAccessNotificationPolicy()
            PERMISSIONS_REQUEST_NO_POWER_RESTRICTIONS -> requestAutoStartPermission()
            PERMISSIONS_REQUEST_AUTO_START -> initializeUi()
        }

    }

    /**
     * Do Not Disturb access step (request code NOTIFICATION_POLICY). The access check exists only
     * from API 23; older devices move on to power restrictions.
     */
    private fun requestAccessNotificationPolicy() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !notificationManager.isNotificationPolicyAccessGranted) {
            val intent = Intent(
                    Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)

            // onActivityResult maps this code to requestNoPowerRestrictions.
            startActivityForResult(intent,
                    PERMISSIONS_REQUEST_NOTIFICATION_POLICY)
        } else {
            requestNoPowerRestrictions()
        }
    }


    /**
     * Stores the popup-opening action, then runs it at once when READ_CONTACTS is already held or,
     * below API 23, not a runtime permission; otherwise the request's answer runs it from
     * onRequestPermissionsResult.
     */
    private fun onAddContactClick(view: View) {

        readContactsPermissionListener = {
            Thread {
                // availableToAddContacts is read on a worker thread and the fragment is built on
                // the UI thread; demo builds show getDemoVersionContactsEn's fixed list instead,
                // though the read still happens.
                val availableToAddContacts = viewModel.availableToAddContacts
                this@MainActivity.runOnUiThread {
                    val fragment = AddContactFragment()

                    if (isVersionDemo) {
                        fragment.contacts = getDemoVersionContactsEn()
                    } else {
                        fragment.contacts = availableToAddContacts
                    }

                    this@MainActivity.runPopupView(fragment)
                }
            }.start()
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                readContactsPermissionListener()
            } else {
                requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS),
                        PERMISSIONS_REQUEST_READ_CONTACTS)
            }
        } else {
            readContactsPermissionListener()
        }
    }

    /**
     * The fragment receives confirmListener and decides when to call it.
     */
    fun runConfirmation(message: String, confirmListener: () -> Unit) {
        val fragment = ConfirmationFragment()
        fragment.message = message
        fragment.confirmListener = confirmListener
        runPopupView(fragment)
    }


    fun onSettingsClick(view: View) {
        runPopupView(SettingsFragment())
    }

    /**
     * Pops the back-stack entries named "popup" with POP_BACK_STACK_INCLUSIVE, then hides and
     * empties the container, which also drops popups added without a back-stack entry.
     */
    fun closePopupView() {
        supportFragmentManager.popBackStack("popup", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        val popupView = findViewById<ViewGroup>(R.id.popup_view)
        popupView.visibility = View.GONE
        popupView.removeAllViews()
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == PERMISSIONS_REQUEST_READ_CONTACTS) {
            // Both branches run the listener, so the add-contact popup opens whether or not access
            // was granted.
            // An interrupted request gives no results; it is taken as refused.
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                readContactsPermissionListener()
            } else {
                readContactsPermissionListener()
            }
        }

    }

    /**
     * Hides the soft keyboard through the focused view's window token; a new View is used when
     * nothing has focus.
     */
    fun hideKeyboard() {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val focusedView = currentFocus ?: View(this)
        inputMethodManager.hideSoftInputFromWindow(focusedView.windowToken, 0)
    }

    fun hideAddContactButton() {
        addContactButton.visibility = View.GONE
    }

    /**
     * Fades the button in from alpha 0 to 1 over regularAnimationDuration, 150 ms unless changed.
     */
    fun showAddContactButton() {
        addContactButton.visibility = View.VISIBLE
        val addButtonAnimator = ObjectAnimator.ofFloat(addContactButton, View.ALPHA, 0F, 1F)
        addButtonAnimator.duration = regularAnimationDuration
        addButtonAnimator.start()
    }

    /**
     * Rebuilds the list in the order given while keeping existing rows. The current
     * ContactFullView children are saved and the layout is emptied. Each contact then reuses the
     * saved view whose contact has the same id, or gets a new view, and saved views with no match
     * are dropped. Every entry and every existing row's contact must hold a value, or the !!
     * throws. Example: rows for ids 4 and 7 and a list of 7, 9 give the old row for 7 followed by
     * a new row for 9.
     */
    private fun updateContactList(contactList: List<LiveData<ContactRepresentation>>) {
        val views = ArrayList<ContactFullView>()

        for (i in 0 until selectedContactsView.childCount) {
            val view = this.selectedContactsView.getChildAt(i) as ContactFullView
            views.add(view)
        }

        selectedContactsView.removeAllViews()

        for (contact in contactList) {
            var contactFullView = views.firstOrNull {
                it.contact.value!!.id == contact.value!!.id
            }
            if (contactFullView == null) {
                contactFullView = ContactFullView(this)
                contactFullView.initByContact(contact)
            }
            selectedContactsView.addView(contactFullView)

        }

        // Only listEmptyView is toggled here; appDisabledView is left to initializeListEmptyView
        // and onCategorySelected.
        if (contactList.isEmpty()) {
            showEmptyListView()
        } else {
            hideEmptyListView()
        }
    }

    private fun showEmptyListView() {
        listEmptyView.visibility = View.VISIBLE
    }

    private fun hideEmptyListView() {
        listEmptyView.visibility = View.GONE
    }


    /**
     * Builds an unsaved Contact with the given name and category, and wraps it in a
     * ContactRepresentation with one account per pair; the accounts carry contact id 0.
     */
    fun getDemoContact(name: String, accounts: List<Pair<String, String>>,
                       category: Int = ContactCategory.Important.ordinal)
            : ContactRepresentation {
        val demoContact = Contact()
        demoContact.name = name
        demoContact.category = category

        val demoAccounts = getDemoAccounts(accounts, 0L)

        return ContactRepresentation(Model.ContactLiveData(demoContact, demoAccounts))
    }

    /**
     * Each pair becomes a MessengerAccount in its own MutableLiveData. Because setValue is used,
     * this must run on the main thread.
     */
    private fun getDemoAccounts(names: List<Pair<String, String>>, contactId: Long):
            List<LiveData<MessengerAccount>> {

        val accounts = ArrayList<LiveData<MessengerAccount>>(names.size)

        for (name in names) {
            val liveData = MutableLiveData<MessengerAccount>()
            liveData.value = MessengerAccount(
                    name.first,
                    name.second,
                    contactId,
                    true,
                    true)

            accounts.add(liveData)
        }

        return accounts
    }

    /**
     * Fixed contacts offered by the add-contact popup in demo builds; each entry pairs a name with
     * the package resolvers listed for it, and the Facebook resolver is given the activity.
     */
    internal fun getDemoVersionContactsEn(): List<MessengerContactListAcquirer.ContactWithAccounts> {
        return arrayListOf(

                MessengerContactListAcquirer.ContactWithAccounts(
                        "Husband", listOf(
                        PackagePhone(),
                        PackageSMS(),
                        PackageFacebook(this@MainActivity),
                        PackageWhatsapp(),
                        PackageTelegram()
                )
                ),

                MessengerContactListAcquirer.ContactWithAccounts(
                        "Bank", listOf(
                        PackagePhone(),
                        PackageSMS()
                )
                ),

                MessengerContactListAcquirer.ContactWithAccounts(
                        "Granny", listOf(
                        PackagePhone(),
                        PackageSMS(),
                        PackageViber(),
                        PackageWhatsapp()
                )
                ),

                MessengerContactListAcquirer.ContactWithAccounts(
                        "Son", listOf(
                        PackagePhone(),
                        PackageSMS(),
                        PackageViber(),
                        PackageWhatsapp(),
                        PackageTelegram()
                )
                ),

                MessengerContactListAcquirer.ContactWithAccounts(
                        "Boss", listOf(
                        PackagePhone(),
                        PackageSMS(),
                        PackageTelegram()
                )
                ),

                MessengerContactListAcquirer.ContactWithAccounts(
                        "Jessie", listOf(
                        PackageFacebook(this@MainActivity),
                        PackageWhatsapp(),
                        PackageTelegram()
                )
                ),

                MessengerContactListAcquirer.ContactWithAccounts(
                        "Colleague", listOf(
                        PackageFacebook(this@MainActivity),
                        PackageTelegram()
                )
                )

        )


    }

    /**
     * Feeds four hard-coded contacts to updateContactList through a local LiveData; the observer
     * is attached before the value is set, so setValue delivers the list while the activity is at
     * least started.
     */
    private fun initDemoVersionEn() {
        val data = MutableLiveData<List<LiveData<ContactRepresentation>>>()

        val list = ArrayList<LiveData<ContactRepresentation>>()

        val husband = MutableLiveData<ContactRepresentation>()
        husband.value = getDemoContact("Husband",
                listOf(
                        Pair(Packages.PHONE_PACKAGE_NAME, "Husband"),
                        Pair(Packages.WHATSAPP_PACKAGE_NAME, "Husband"),
                        Pair(Packages.MESSENGER_PACKAGE_NAME, "Husband"),
                        Pair(Packages.TELEGRAM_PACKAGE_NAME, "Husband"),
                        Pair(Packages.VKONTAKTE_PACKAGE_NAME, "Husband"),
                        Pair(Packages.VIBER_PACKAGE_NAME, "Husband"),
                        Pair(Packages.SMS_PACKAGE_NAME, "Husband")
                ),
                ContactCategory.MostImportant.ordinal
        )

        list.add(husband)

        val granny = MutableLiveData<ContactRepresentation>()
        granny.value = getDemoContact("Granny",
                listOf(
                        Pair(Packages.PHONE_PACKAGE_NAME, "Granny"),
                        Pair(Packages.WHATSAPP_PACKAGE_NAME, "Granny"),
                        Pair(Packages.VIBER_PACKAGE_NAME, "Granny"),
                        Pair(Packages.SMS_PACKAGE_NAME, "Granny")
                ),
                ContactCategory.MostImportant.ordinal
        )

        list.add(granny)

        val boss = MutableLiveData<ContactRepresentation>()
        boss.value = getDemoContact("Boss",
                listOf(
                        Pair(Packages.PHONE_PACKAGE_NAME, "Boss"),
                        Pair(Packages.SMS_PACKAGE_NAME, "Boss"),
                        Pair(Packages.TELEGRAM_PACKAGE_NAME, "Boss")
                ),
                ContactCategory.Important.ordinal
        )

        list.add(boss)

        val colleague = MutableLiveData<ContactRepresentation>()
        colleague.value = getDemoContact("Colleague",
                listOf(
                        Pair(Packages.TELEGRAM_PACKAGE_NAME, "Colleague"),
                        Pair(Packages.MESSENGER_PACKAGE_NAME, "Colleague")
                ),
                ContactCategory.LeastImportant.ordinal
        )

        list.add(colleague)

        data.observe(this@MainActivity, contactListObserver)

        data.value = list
    }

    /**
     * Both branches of the language switch run initDemoVersionEn.
     */
    internal fun initDemoVersion() {
        val locale = Locale.getDefault().language
        when (locale.toLowerCase()) {
            "en" -> initDemoVersionEn()
            else -> initDemoVersionEn()
        }

    }

    /**
     * Demo builds wait one second on a worker thread and then post initDemoVersion to the main
     * looper; other builds observe the view model's alwaysRingingContacts. Either way the list
     * reaches updateContactList through contactListObserver.
     */
    private fun startUIInitialization() {

        if (isVersionDemo) {

            Thread {
                Thread.sleep(1000L)
                Handler(Looper.getMainLooper()).post { initDemoVersion() }
            }.start()

        } else {
            viewModel.alwaysRingingContacts.observe(this@MainActivity, contactListObserver)
        }

        Thread {
            // A separate Room instance is built on this thread and closed after its one read. By
            // default Room rejects queries on the main thread.
            val database = Room.databaseBuilder(
                    this@MainActivity,
                    AppDatabase::class.java, DATABASE_NAME
            ).build()

            // The setting is stored as a string; when it is absent, defaultCategoryIndex is used,
            // and parseInt throws on a non-numeric value. The result seeds the spinner below.
            val allowedToCallCategory = Integer.parseInt(AppSetting.getSettingValue(
                    database.appSettingsDao(),
                    AppSetting.ALLOWED_TO_CALL_CATEGORY,
                    ContactCategory.defaultCategoryIndex.toString()))
            database.close()

            val isAutoStartPermissionGranted = viewModel.isAutoStartPermissionGranted

            this@MainActivity.runOnUiThread {
                initializeCategorySpinner(allowedToCallCategory)

                val contactsView = findViewById<View>(R.id.contacts_view)
                val autoStartWarningView = findViewById<View>(R.id.auto_start_warning_view)

                // Without a confirmed auto-start grant, the warning view replaces the list and
                // setEnabled is not called, so the spinner stays disabled until
                // onAutoStartPermissionGrantedClick or another setEnabled call.
                if (isAutoStartPermissionGranted) {
                    contactsView.visibility = View.VISIBLE
                    autoStartWarningView.visibility = View.GONE
                    setEnabled()
                } else {
                    autoStartWarningView.visibility = View.VISIBLE
                    contactsView.visibility = View.GONE
                }

                selectedContactsView.measure(0, 0)

                val listAnimator = ObjectAnimator
                        .ofFloat(
                                selectedContactsView, View.ALPHA, 0F, 1F
                        )

                listAnimator.duration = extraLongAnimationDuration

                listAnimator.start()

                // One second after the UI appears, shows the restart-listener message if
                // BootReceiver reports the listener as not connected and the activity has not been
                // paused meanwhile; onResume repeats this check on later returns.
                Thread {
                    Thread.sleep(1000L)
                    if (!isPaused.get() && !BootReceiver.isNotificationListenerConnected.get()) {
                        runOnUiThread {
                            showRestartNotificationListenerMessage()
                        }
                    }
                }.start()

                // Set last, after the spinner and views are ready, so onResume's checks begin only
                // after this first one is scheduled.
                isUiInitialized.set(true)

            }
        }.start()


    }

    /**
     * The previously-started flag is written before the warning is shown, so the first-launch
     * warning is not shown again even if the user leaves before closing it.
     */
    internal fun initializeUi() {
        val isPreviouslyStarted = PreferenceManager.getDefaultSharedPreferences(baseContext)
                .getBoolean(IS_APPLICATION_PREVIOUSLY_STARTED_KEY, false)

        if (!isPreviouslyStarted) {
            val editor = PreferenceManager.getDefaultSharedPreferences(baseContext).edit()
            editor.putBoolean(IS_APPLICATION_PREVIOUSLY_STARTED_KEY, true)
            editor.apply()

            onFirstLaunch { startUIInitialization() }
        } else {
            startUIInitialization()
        }
    }

    /**
     * Four labels fill positions 0 to 3, and getMinimalCategory subtracts one, so a stored
     * category c selects position c + 1. For example, a stored 1 selects position 2 and reads back
     * as 1. Position 0 reads back as -1, the nobody case in onCategorySelected.
     */
    internal fun initializeCategorySpinner(allowedToCallCategory: Int) {
        val categories = ArrayList<String>()
        categories.add(getString(R.string.mainActivityCategoryNobody))
        categories.add(getString(R.string.mainActivityCategoryMostImportant))
        categories.add(getString(R.string.mainActivityCategoryImportant))
        categories.add(getString(R.string.mainActivityCategoryAll))

        val categorySpinnerAdapter
                = ArrayAdapter<String>(this,
                R.layout.support_simple_spinner_dropdown_item,
                categories)

        categorySpinner.adapter = categorySpinnerAdapter

        // The listener is attached before setSelection, so when the spinner reports that
        // selection, onCategorySelected toasts and writes the same value back.
        categorySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {}

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                onCategorySelected(getMinimalCategory())
            }
        }

        categorySpinner.setSelection(allowedToCallCategory + 1)
        // Disabled until setEnabled runs, so the category cannot be changed before the auto-start
        // grant is confirmed.
        categorySpinner.isEnabled = false
    }

    /**
     * A category is active when its index is at or below the spinner's minimal category; at
     * position 2 (minimal 1) indexes 0 and 1 are active and 2 is not, and at position 0 no index
     * of 0 or more is.
     */
    fun isCategoryActive(category: Int): Boolean {
        return category <= getMinimalCategory()
    }

    /**
     * Chooses one of three states from the view model's list, which must already hold a value. No
     * contacts and a category of 0 or more shows the empty-list view. No contacts and -1 shows the
     * app-disabled view. Any contacts hides both.
     */
    private fun initializeListEmptyView() {
        val isAlwaysRingingContactsEmpty = viewModel.alwaysRingingContacts.value!!.isEmpty()

        if (isAlwaysRingingContactsEmpty && getMinimalCategory() >= 0) {
            appDisabledView.visibility = View.GONE
            listEmptyView.visibility = View.VISIBLE

        } else if (isAlwaysRingingContactsEmpty && getMinimalCategory() < 0) {
            appDisabledView.visibility = View.VISIBLE
            listEmptyView.visibility = View.GONE
        } else {
            appDisabledView.visibility = View.GONE
            listEmptyView.visibility = View.GONE
        }

    }

    /**
     * A negative category only shows the nobody toast; other values hide appDisabledView and toast
     * the message for the matching ContactCategory ordinal. Then the selected label is recoloured,
     * the empty and disabled views are recomputed, and the setting is saved through the view
     * model.
     */
    fun onCategorySelected(category: Int) {

        if (category < 0) {
            Toast.makeText(this, R.string.can_call_you_nobody, Toast.LENGTH_LONG).show()
        } else {
            appDisabledView.visibility = View.GONE

            if (category == ContactCategory.MostImportant.ordinal) {
                Toast.makeText(this, R.string.can_call_you_most_important, Toast.LENGTH_LONG).show()

            } else if (category == ContactCategory.Important.ordinal) {
                Toast.makeText(this, R.string.can_call_you_important, Toast.LENGTH_LONG).show()

            } else if (category == ContactCategory.LeastImportant.ordinal) {
                Toast.makeText(this, R.string.can_call_you_all, Toast.LENGTH_LONG).show()
            }
        }

        // The spinner's first child is the view showing the selected label; recolouring it
        // requires that the spinner has already laid it out.
        val selectedTextView = categorySpinner.getChildAt(0) as TextView
        selectedTextView.setTextColor(Color.WHITE)

        initializeListEmptyView()
        // Saved as a string, which startUIInitialization parses back with parseInt.
        viewModel.requestSettingUpdate(
                AppSetting.ALLOWED_TO_CALL_CATEGORY,
                getMinimalCategory().toString())
    }


    private fun getMinimalCategory(): Int {
        return categorySpinner.selectedItemPosition - 1
    }

    fun runDemoVersionLimitationDescription(descriptionResId: Int) {
        val fragment = DemoVersionLimitationDescriptionFragment()
        fragment.descriptionResId = descriptionResId
        runPopupView(fragment, true)
    }

    @Suppress("UNUSED_PARAMETER")
    fun addContact(name: String, categoryIndex: Int) {
    }

    @Suppress("UNUSED_PARAMETER")
    fun addContact(contact: MessengerContactListAcquirer.ContactWithAccounts,
                   categoryIndex: Int) {
    }

    @Suppress("UNUSED_PARAMETER")
    fun removeMessengerAccount(contact: ContactRepresentation) {
    }

    fun removeMessenger(contact: ContactRepresentation, messengerPackage: String) {
        viewModel.removeMessenger(contact, messengerPackage)
    }

    /**
     * Reopens the device auto-start screen from the warning view; the result returns through
     * onActivityResult as AUTO_START and runs initializeUi.
     */
    @Suppress("UNUSED_PARAMETER")
    fun onGrantAutoStartPermissionClick(view: View) {

        AutoStartPermissionHelper.getInstance().getAutoStartPermission(this, PERMISSIONS_REQUEST_AUTO_START)

    }

    /**
     * After the view model records the grant on a worker thread, restarts the permission chain and
     * enables the controls; with autoStartAsked already set in this process, the chain's
     * auto-start step goes straight to initializeUi.
     */
    fun onAutoStartPermissionGrantedClick(view: View) {

        Thread {
            viewModel.setAutoStartPermissionGranted()

            this@MainActivity.runOnUiThread {
                requestNotificationListenerPermission()
                setEnabled()
            }
        }.start()

    }

    /**
     * Enables the add button, settings button and spinner; called once the auto-start grant is
     * confirmed.
     */
    internal fun setEnabled() {
        initializeAddButton()

        settingsButton.isEnabled = true
        categorySpinner.isEnabled = true
    }

    /**
     * Both branches leave the button enabled and differ only in background and click action.
     * Example: in a flavor that is neither demo nor pro, with three contacts in the list, a click
     * opens the limitation description instead of the add-contact popup. The list's value is read
     * only when isVersionFull is false, and it must be present then.
     */
    private fun initializeAddButton() {

        if (!isVersionFull && viewModel.alwaysRingingContacts.value!!.size >= 3) {
            addContactButton.isEnabled = true
            addContactButton.background = getDrawable(R.drawable.add_contact_disabled_background)
            addContactButton.setOnClickListener {
                val fragment = DemoVersionLimitationDescriptionFragment()
                fragment.descriptionResId = R.string.demo_version_limitation_add_contacts_description
                runPopupView(fragment)
            }
        } else {
            addContactButton.isEnabled = true
            addContactButton.background = getDrawable(R.drawable.add_button_background)
            addContactButton.setOnClickListener {
                onAddContactClick(addContactButton)
            }
        }
    }

    /**
     * Adds the fragment into popup_view with the given animators and, by default, a back-stack
     * entry named "popup" that closePopupView pops. commitAllowingStateLoss lets the commit go
     * through even after the state is saved, and the container is made visible each time.
     */
    fun runPopupView(fragment: Fragment, addToBackStack: Boolean = true,
                     animatorEnter: Int = R.animator.transaction_animator_enter,
                     animatorExit: Int = R.animator.transition_animator_exit,
                     animatorPopEnter: Int = R.animator.transaction_animator_enter,
                     animatorPopExit: Int = R.animator.transition_animator_exit) {

        val ft = supportFragmentManager.beginTransaction()
        ft.setCustomAnimations(animatorEnter, animatorExit,
                animatorPopEnter, animatorPopExit)
        ft.add(R.id.popup_view, fragment)
        if (addToBackStack) {
            ft.addToBackStack("popup")
        }

        ft.commitAllowingStateLoss()

        findViewById<View>(R.id.popup_view).visibility = View.VISIBLE
    }


    /**
     * The asked flags live in the companion object, so they carry over to new activity instances
     * and reset only when the process restarts.
     */
    companion object {
        private var autoStartAsked = false

        private var noPowerRestrictionAsked = false

        /**
         * Room database file name, also used by the short-lived instance in startUIInitialization.
         */
        val DATABASE_NAME = "database"

        private val IS_APPLICATION_PREVIOUSLY_STARTED_KEY = "IS_APPLICATION_PREVIOUSLY_STARTED"

        /**
         * Request codes must stay distinct: onActivityResult and onRequestPermissionsResult choose
         * the next step by these values alone.
         */
        private val PERMISSIONS_REQUEST_READ_CONTACTS = 100
        private val PERMISSIONS_REQUEST_NOTIFICATION_LISTENER = 101
        internal val PERMISSIONS_REQUEST_AUTO_START = 102
        internal val PERMISSIONS_REQUEST_NO_POWER_RESTRICTIONS = 103
        private val PERMISSIONS_REQUEST_NOTIFICATION_POLICY = 104
    }

    override fun onResume() {
        // isPaused is cleared first, so a check started here is not skipped by a flag left over
        // from onPause.
        isPaused.set(false)

        // Runs only after UI initialization, because startUIInitialization schedules the first
        // check itself.
        if (isUiInitialized.get()) {
            Thread {
                Thread.sleep(1000L)
                if (!isPaused.get() && !BootReceiver.isNotificationListenerConnected.get()) {
                    runOnUiThread {
                        showRestartNotificationListenerMessage()
                    }
                }
            }.start()
        }

        super.onResume()
    }

    override fun onPause() {
        // Setting isPaused makes any pending delayed check skip its message.
        isPaused.set(true)
        doLoadAd.set(false)
        super.onPause()
    }
}
