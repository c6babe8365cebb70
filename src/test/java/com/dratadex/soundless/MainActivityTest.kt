/*
 * Drives MainActivity under Robolectric from a first start, checking in which order it shows
 * permission messages and opens settings screens. It also checks the first-launch warning and the
 * state of the contact list controls afterwards. confirmDialog waits for a new alert and accepts
 * it, and returnFrom checks the settings screen requested last and answers it; the tests chain
 * these in the order the activity must ask. storeAllowedCategory writes a setting into the app's
 * named database before the activity opens it, and each test first resets the process state.
 */
package com.dratadex.soundless

import android.app.Activity
import android.app.AlertDialog
import android.arch.persistence.room.Room
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.Spinner
import com.dratadex.soundless.database.AppDatabase
import com.dratadex.soundless.database.entity.AppSetting
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild

/** The start with nothing granted, through the whole permission chain. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestHost.resetProcessState()
    }

    /**
     * Waits for a showing dialog other than previous, so an already answered message is not
     * clicked a second time, then presses its positive button.
     */
    private fun confirmDialog(previous: AlertDialog?) {
        TestHost.idleUntil("a permission message") {
            ShadowAlertDialog.getLatestAlertDialog().let { it != null && it != previous && it.isShowing }
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /** Answers the settings screen the app asked for last, after checking it is [action]. */
    private fun returnFrom(activity: MainActivity, action: String?, component: String? = null) {
        // Waits until a result request is queued. Taking it with nextStartedActivityForResult
        // removes it from the queue, so the next call only sees later requests.
        TestHost.idleUntil("a settings screen for $action $component") {
            shadowOf(activity).peekNextStartedActivityForResult() != null
        }
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(action, request.action)
        // The component is compared by package only: it is null for plain settings actions and
        // names a package for explicit intents.
        assertEquals(component, request.component?.packageName)
        // Answers with RESULT_CANCELED, as if nothing was granted; the chain must still move on to
        // its next step.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, Intent())
    }

    private fun storeAllowedCategory(value: String) {
        // Opens the same named database that the activity uses and closes it again, so the row is
        // stored before the activity is built.
        val database = Room.databaseBuilder(app, AppDatabase::class.java, MainActivity.DATABASE_NAME)
            .allowMainThreadQueries().build()
        database.appSettingsDao().insertSetting(AppSetting(AppSetting.ALLOWED_TO_CALL_CATEGORY, value))
        database.close()
    }

    @Test
    fun permissionChainThenWarningThenContactList() {
        storeAllowedCategory("0")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // The order expected here is: a message, then the notification listener settings, then the
        // notification policy settings, then a second message, then the battery optimization
        // settings.
        confirmDialog(null)
        val listenerMessage = ShadowAlertDialog.getLatestAlertDialog()
        returnFrom(activity, Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
        returnFrom(activity, Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
        // Passing the first message makes the wait hold out for a different dialog.
        confirmDialog(listenerMessage)
        returnFrom(activity, Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)

        TestHost.passFirstLaunchWarning(activity)

        assertEquals(View.GONE, activity.findViewById<View>(R.id.popup_view).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.contacts_view).visibility)
        val spinner = activity.findViewById<Spinner>(R.id.main_activity_category_spinner)
        // With "0" stored before the start, the category spinner ends up at position 1 and is
        // enabled.
        assertEquals(1, spinner.selectedItemPosition)
        assertTrue(spinner.isEnabled)
        assertTrue(activity.findViewById<View>(R.id.main_activity_settings_button).isEnabled)
    }

    @Test
    fun grantedStepsAreSkippedAndTheWarningShowsOnlyOnce() {
        // With everything granted, no message and no settings screen may appear; the first-launch
        // warning comes straight away.
        TestHost.grantAll(app)
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestHost.idleUntil("the first-launch warning") {
            first.findViewById<View?>(R.id.messenger_notification_warning_got_it_button) != null
        }
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null)
        assertTrue(shadowOf(first).peekNextStartedActivityForResult() == null)

        // The second start must not show the warning again, so its having been shown must survive
        // TestHost.resetProcessState().
        TestHost.resetProcessState()
        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits for isUiInitialized instead of the warning, which must never appear on this start.
        TestHost.idleUntil("the contact list") { second.isUiInitialized.get() }
        assertTrue(second.findViewById<View?>(R.id.messenger_notification_warning_got_it_button) == null)
    }

    @Test
    fun autoStartStepOnAMakerThatNeedsIt() {
        // On this manufacturer an extra step appears: an intent with no action that is addressed
        // to the com.miui.securitycenter package.
        ShadowBuild.setManufacturer("Xiaomi")
        TestHost.grantAll(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        confirmDialog(null)
        returnFrom(activity, null, "com.miui.securitycenter")
        TestHost.passFirstLaunchWarning(activity)

        // Auto-start not confirmed yet: the warning shows and the controls stay off.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.auto_start_warning_view).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.contacts_view).visibility)
        assertFalse(activity.findViewById<View>(R.id.main_activity_category_spinner).isEnabled)

        // Calls the click handler directly with a throwaway View, as the button would.
        activity.onAutoStartPermissionGrantedClick(View(activity))
        TestHost.idleUntil("the controls enabled") {
            activity.findViewById<View>(R.id.main_activity_category_spinner).isEnabled
        }
        assertTrue(activity.findViewById<View>(R.id.main_activity_settings_button).isEnabled)
    }
}
