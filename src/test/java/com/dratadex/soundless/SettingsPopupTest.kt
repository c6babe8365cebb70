/*
 * Opens MainActivity's settings popup and its troubleshooting popup under Robolectric. It checks
 * what each control stores, what the popup shows again later, and which settings screens the
 * entries start. The tests build their own Room handle on the app's database file, so they can
 * seed settings before the activity starts and read back what the popup wrote. Most checks poll
 * through TestHost.idleUntil, because the popup loads and stores settings on background threads
 * and posts the results to the main looper. The ringer mode and the alarms scheduled with
 * AlarmManager show the effects of night mode.
 */
package com.dratadex.soundless

import android.app.AlarmManager
import android.app.Dialog
import android.app.TimePickerDialog
import android.arch.persistence.room.Room
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.provider.Settings
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.CompoundButton
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.dratadex.soundless.core.receiver.BootReceiver
import com.dratadex.soundless.database.AppDatabase
import com.dratadex.soundless.database.entity.AppSetting
import com.dratadex.soundless.fragment.SettingsFragment
import com.dratadex.soundless.fragment.TroubleshootingFragment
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
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Calendar

/** The settings and troubleshooting popups, opened from MainActivity's settings button. */
@RunWith(RobolectricTestRunner::class)
class SettingsPopupTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    private lateinit var database: AppDatabase

    @Before
    fun setUp() {
        TestHost.resetProcessState()
        // grantAll clears every permission the launch would ask for, so no permission dialog
        // covers the popups.
        TestHost.grantAll(app)
        // A connected listener keeps the restart prompt from covering the popups.
        BootReceiver.isNotificationListenerConnected.set(true)
        // Same file name as the app's, so this handle sees the app's writes; main-thread queries
        // are allowed because stored() runs on the test thread.
        database = Room.databaseBuilder(app, AppDatabase::class.java, MainActivity.DATABASE_NAME)
            .allowMainThreadQueries().build()
    }

    @After
    fun tearDown() = database.close()

    /**
     * Null when no row exists for the name yet.
     */
    private fun stored(name: String) = database.appSettingsDao().getSetting(name)?.value

    private fun startToList() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestHost.passFirstLaunchWarning(activity)
    }

    /**
     * The fragment hosted in the popup container; null once every popup is closed.
     */
    private fun popup() = activity.supportFragmentManager.findFragmentById(R.id.popup_view)

    /**
     * Only valid while a popup is open; with none, the non-null assertions throw.
     */
    private fun <T : View> find(id: Int): T = popup()!!.view!!.findViewById(id)

    /** The popup's last setup step attaches this switch's listener. */
    private fun settingsLoaded() = popup() is SettingsFragment && CompoundButton::class.java
        .getDeclaredField("mOnCheckedChangeListener").apply { isAccessible = true }
        .get(find(R.id.settings_cancel_other_notifications_switch)) != null

    /**
     * Waiting for the last listener matters: a click made before it is attached would flip the
     * switch without storing anything.
     */
    private fun openSettings() {
        activity.findViewById<View>(R.id.main_activity_settings_button).performClick()
        TestHost.idleUntil("the settings popup", condition = ::settingsLoaded)
    }

    /** Serves the main looper (advancing its clock for layout) until the setting holds [value]. */
    private fun awaitStored(name: String, value: String) = TestHost.idleUntil("$name = $value") {
        // Each poll advances the clock by 20 ms, so delayed posts run too; the loop still ends by
        // idleUntil's ten-second timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        stored(name) == value
    }

    private fun pickTime(id: Int, hour: Int, minute: Int) {
        find<TextView>(id).performClick()
        // The picker is the latest dialog because the tap on the time link opened it; the cast
        // fails if the tap opened none.
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        // The positive button hands the new time to the popup's listener, which stores it.
        picker.updateTime(hour, minute)
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick()
    }

    /**
     * Same order as settingNames, so a shown list and a stored list line up entry by entry.
     */
    private fun shown(): List<Any> = listOf(
        find<TextView>(R.id.settings_night_mode_from).text.toString(),
        find<TextView>(R.id.settings_night_mode_to).text.toString(),
        find<Switch>(R.id.settings_night_mode_switch).isChecked,
        find<Spinner>(R.id.settings_night_allowed_category_spinner).selectedItemPosition,
        find<SeekBar>(R.id.settings_volume_seek_bar).progress,
        find<Switch>(R.id.settings_cancel_notifications_switch).isChecked,
        find<Switch>(R.id.settings_cancel_other_notifications_switch).isChecked
    )

    private fun settingNames() = listOf(AppSetting.NIGHT_MODE_FROM, AppSetting.NIGHT_MODE_TO,
        AppSetting.IS_NIGHT_MODE_ENABLED, AppSetting.NIGHT_MODE_ALLOWED_CATEGORY, AppSetting.RINGTONE_VOLUME,
        AppSetting.DO_CANCEL_NOTIFICATIONS_FROM_UNIMPORTANT_CONTACTS,
        AppSetting.DO_CANCEL_OTHER_NOTIFICATIONS_FROM_MESSENGERS)

    /** The night-mode alarms, start first, as "H:M" of their trigger times. */
    private fun alarmTimes() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        .scheduledAlarms.sortedBy { shadowOf(it.operation).savedIntent.component!!.className }
        .map { alarm -> Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
            .let { "${it[Calendar.HOUR_OF_DAY]}:${it[Calendar.MINUTE]}" } }

    /** The time links, the allowed-category spinner, and the time colour, as the switch leaves them. */
    private fun nightControls() = listOf(R.id.settings_night_mode_from, R.id.settings_night_mode_to,
        R.id.settings_night_allowed_category_spinner).map { find<View>(it).isEnabled } +
        (find<TextView>(R.id.settings_night_mode_from).currentTextColor ==
            ContextCompat.getColor(activity, R.color.linkColor))

    @Test
    fun eachControlIsStoredAndShownAgain() {
        startToList()
        openSettings()
        // Defaults: 23:00 to 8:00, night mode off, "most important" (stored 0), the alarm stream's
        // 7 of 7 on a bar of 0..6, both cancel switches off.
        assertEquals(listOf("23:00", "08:00", false, 1, 6, false, false), shown())

        // Night mode goes on first, because the time links and the spinner accept input only while
        // it is on.
        find<Switch>(R.id.settings_night_mode_switch).performClick()
        awaitStored(AppSetting.IS_NIGHT_MODE_ENABLED, "true")
        pickTime(R.id.settings_night_mode_from, 7, 5)
        // Times are stored as unpadded "H:M": 7:05 becomes "7:5", while the link shows "07:05".
        awaitStored(AppSetting.NIGHT_MODE_FROM, "7:5")
        pickTime(R.id.settings_night_mode_to, 21, 30)
        awaitStored(AppSetting.NIGHT_MODE_TO, "21:30")
        find<Spinner>(R.id.settings_night_allowed_category_spinner).setSelection(3)
        // The stored category is the spinner position minus one: the default position 1 is stored
        // as 0, and position 3 is stored as "2".
        awaitStored(AppSetting.NIGHT_MODE_ALLOWED_CATEGORY, "2")
        find<SeekBar>(R.id.settings_volume_seek_bar).progress = 2
        // The stored volume is the bar's progress plus one, on a scale of 1 to 7: progress 2 gives
        // "3".
        awaitStored(AppSetting.RINGTONE_VOLUME, "3")
        find<Switch>(R.id.settings_cancel_notifications_switch).performClick()
        awaitStored(AppSetting.DO_CANCEL_NOTIFICATIONS_FROM_UNIMPORTANT_CONTACTS, "true")
        find<Switch>(R.id.settings_cancel_other_notifications_switch).performClick()
        awaitStored(AppSetting.DO_CANCEL_OTHER_NOTIFICATIONS_FROM_MESSENGERS, "true")
        // Alarms sort by the class name their intents target, which puts the start first;
        // alarmTimes prints unpadded hour and minute.
        TestHost.idleUntil("the new times shown and armed") {
            find<TextView>(R.id.settings_night_mode_to).text.toString() == "21:30" && alarmTimes() == listOf("7:5", "21:30")
        }

        // A tap on the background closes the popup; opening it again shows what was stored.
        find<View>(R.id.settings_background).performClick()
        TestHost.idleUntil("the popup closed") { popup() == null }
        openSettings()
        // The shown times are zero-padded and the stored ones are not.
        assertEquals(listOf("07:05", "21:30", true, 3, 2, true, true), shown())
        assertEquals(listOf("7:5", "21:30", "true", "2", "3", "true", "true"), settingNames().map(::stored))
    }

    @Test
    fun nightModeSwitchEnablesTheTimesAndSwitchesNightModeNow() {
        // A night window around now: turning night mode on silences the phone at once.
        val now = Calendar.getInstance()
        // One hour before now, wrapped past midnight: at 0:15 it gives "23:15"; adding 23 avoids a
        // negative hour.
        val from = "${(now[Calendar.HOUR_OF_DAY] + 23) % 24}:${now[Calendar.MINUTE]}"
        // One hour after now: at 23:15 it gives "0:15". With the from value above, the window
        // always contains now.
        val to = "${(now[Calendar.HOUR_OF_DAY] + 1) % 24}:${now[Calendar.MINUTE]}"
        // Seeded before the activity starts, so the popup loads these times rather than the
        // defaults.
        database.appSettingsDao().insertSetting(AppSetting(AppSetting.NIGHT_MODE_FROM, from))
        database.appSettingsDao().insertSetting(AppSetting(AppSetting.NIGHT_MODE_TO, to))
        val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        startToList()
        openSettings()
        // The four values are the from link, the to link, the spinner and the link-colour check,
        // all false while night mode is off.
        assertEquals(listOf(false, false, false, false), nightControls())

        val nightMode = find<Switch>(R.id.settings_night_mode_switch)
        nightMode.performClick()
        // Checked with no idling: the switch updates these controls in its own click.
        assertEquals(listOf(true, true, true, true), nightControls())
        TestHost.idleUntil("night mode switched on") { audioManager.ringerMode == AudioManager.RINGER_MODE_SILENT }

        nightMode.performClick()
        assertEquals(listOf(false, false, false, false), nightControls())
        // Turning it off must also reach the database.
        awaitStored(AppSetting.IS_NIGHT_MODE_ENABLED, "false")
    }

    @Test
    fun troubleshootingOpensEachScreenAndAutoStartOnlyWhereNeeded() {
        startToList()
        openSettings()
        // Reused after returning to the settings popup, and again after the maker changes.
        val openTroubleshooting = {
            find<View>(R.id.settings_troubleshooting_section).performClick()
            TestHost.idleUntil("the troubleshooting popup") { popup() is TroubleshootingFragment }
        }
        openTroubleshooting()
        // The default build's maker has no known auto-start screen, so the section stays hidden.
        assertEquals(View.GONE, find<View>(R.id.troubleshooting_autostart_section).visibility)

        find<View>(R.id.troubleshooting_messenger_notifications_sections).performClick()
        // nextStartedActivity takes the oldest queued intent off the queue, so each call reads the
        // next one started.
        val notifications = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.action)
        assertEquals(app.packageName, notifications.getStringExtra("app_package"))
        // The package goes in twice, once under the literal "app_package" key and once under the
        // platform extra.
        assertEquals(app.packageName, notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE))

        find<View>(R.id.troubleshooting_report_bug_section).performClick()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(activity.getString(R.string.sendEmail), chooser.getStringExtra(Intent.EXTRA_TITLE))
        // The chooser wraps the mail intent in EXTRA_INTENT; the non-null assertion fails if it is
        // missing.
        val email = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_SEND, "message/rfc822"), listOf(email.action, email.type))

        // The background goes back to the settings popup; the listener entry closes both.
        find<View>(R.id.troubleshooting_background).performClick()
        TestHost.idleUntil("back to the settings popup") { popup() is SettingsFragment }
        openTroubleshooting()
        find<View>(R.id.troubleshooting_notification_listener_section).performClick()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).nextStartedActivity.action)
        TestHost.idleUntil("the popups closed") { popup() == null }
        // With both popups gone, the container itself is hidden too.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.popup_view).visibility)

        // A maker whose auto-start screen the helper knows: the section shows and opens it.
        ShadowBuild.setManufacturer("Xiaomi")
        // Both popups were closed above, so the settings popup opens again from the main button.
        openSettings()
        openTroubleshooting()
        find<View>(R.id.troubleshooting_autostart_section).performClick()
        assertEquals("com.miui.securitycenter", shadowOf(app).nextStartedActivity.component!!.packageName)
        // The tap started exactly one activity: the queue is empty afterwards.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
