/*
 * Drives MainActivity under Robolectric through the restart prompt, which appears while
 * BootReceiver.isNotificationListenerConnected is false and closes once it turns true. Each test
 * starts from TestHost.resetProcessState, which leaves the flag false. The tests then flip the
 * flag by hand to play the listener connecting or dropping. The first test follows the prompt
 * across a pause and resume and through its settings button. The second checks that the permission
 * dialogs wait until the prompt has gone.
 */
package com.dratadex.soundless

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import com.dratadex.soundless.core.receiver.BootReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The restart prompt while the notification listener is not connected. */
@RunWith(RobolectricTestRunner::class)
class RestartPromptTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestHost.resetProcessState()
    }

    /**
     * Returns null while the prompt is not in the view tree, so null means closed or not yet
     * shown.
     */
    private fun prompt(activity: MainActivity) =
        activity.findViewById<View?>(R.id.restart_notification_listener_restart_button)

    /**
     * The prompt counts as shown only with its button present and this container visible; it
     * counts as closed only with both gone.
     */
    private fun popupShown(activity: MainActivity) =
        activity.findViewById<View>(R.id.popup_view).visibility == View.VISIBLE

    @Test
    fun promptAfterTheListClosesOnConnectComesBackOnReturnAndOpensListenerSettings() {
        TestHost.grantAll(app)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        TestHost.passFirstLaunchWarning(activity)
        // The prompt appears even though grantAll wrote listener access into the secure settings,
        // because it follows the connected flag alone.
        TestHost.idleUntil("the restart prompt") { prompt(activity) != null && popupShown(activity) }

        BootReceiver.isNotificationListenerConnected.set(true)
        TestHost.idleUntil("the prompt closed") { prompt(activity) == null && !popupShown(activity) }

        // A return while the listener is connected shows nothing; one while it is not shows it again.
        controller.pause().resume()
        // A fixed wait longer than the one-second listener check: idleUntil cannot prove that
        // something stays absent, so the test gives the check time to run and then asserts.
        TestHost.idleFor(1300)
        assertNull(prompt(activity))
        BootReceiver.isNotificationListenerConnected.set(false)
        controller.pause().resume()
        TestHost.idleUntil("the restart prompt again") { prompt(activity) != null && popupShown(activity) }

        // The non-null assertion relies on the wait above having seen the button.
        prompt(activity)!!.performClick()
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
            shadowOf(activity).nextStartedActivity.action)
        TestHost.idleUntil("the prompt closed by its button") { prompt(activity) == null && !popupShown(activity) }
        // Ending the lifecycle keeps this activity from reacting to flag changes in later tests.
        controller.pause().stop().destroy()
    }

    @Test
    fun restartExtraShowsThePromptFirstAndThePermissionChainAfterIt() {
        // No grantAll here, so after the prompt the app still has permissions to ask for.
        val intent = Intent(app, MainActivity::class.java)
            .putExtra(BootReceiver.restartNotificationListenerExtra, true)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        TestHost.idleUntil("the restart prompt") { prompt(activity) != null }
        // No permission dialog yet: the chain waits behind the prompt.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        BootReceiver.isNotificationListenerConnected.set(true)
        TestHost.idleUntil("the listener access message") {
            ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true
        }
        assertNull(prompt(activity))
        // The first dialog of the chain asks for notification listener access.
        assertEquals(app.getString(R.string.grant_notification_permissions_message),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).message.toString())
    }
}
