/*
 * Shared waiting and setup helpers for the UI tests. They run in one process, where static state
 * and stray threads carry over from test to test. resetProcessState must run first in each test,
 * before anything that needs a clean process. grantAll then writes the permissions into
 * Robolectric's shadows of the system services. idleUntil and idleFor alternate between running
 * the main looper and sleeping, which gives the app's own threads time to post their results. Both
 * loops measure time by the wall clock, not the looper clock.
 */
package com.dratadex.soundless

import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dratadex.soundless.core.receiver.BootReceiver
import com.dratadex.soundless.core.service.NotificationListener
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * The host's side of the tests: the phone's settings and grants, and waiting for the app's own
 * threads to post their results to the main looper.
 */
object TestHost {

    /**
     * The app's ask-once flags live in MainActivity's companion and outlive one test. So do its
     * threads: the last test's one-second listener check ends first, seeing a connected listener,
     * so it puts no restart prompt of a screen now gone into this test's main looper.
     */
    fun resetProcessState() {
        // Set before the joins, so a lingering check thread sees a connected listener and ends
        // quietly.
        BootReceiver.isNotificationListenerConnected.set(true)
        // Picks every other thread that has an app frame on its stack and waits up to 5 s for
        // each.
        Thread.getAllStackTraces().filter { (thread, stack) -> thread != Thread.currentThread() &&
            stack.any { it.className.startsWith("com.dratadex.soundless.") } }
            .keys.forEach { it.join(5_000) }
        // setBoolean with a null target works only on static fields, so both flags must be static
        // fields of MainActivity.
        for (flag in listOf("autoStartAsked", "noPowerRestrictionAsked")) {
            MainActivity::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(null, false)
        }
        // Left false, so each test starts with the listener unconnected; tests that need it
        // connected set it themselves.
        BootReceiver.isNotificationListenerConnected.set(false)
    }

    fun grantListenerAccess(app: Application) {
        // Writes the flattened component name into the secure setting that lists the enabled
        // listeners.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, NotificationListener::class.java).flattenToString())
    }

    fun grantAll(app: Application) {
        grantListenerAccess(app)
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .setNotificationPolicyAccessGranted(true)
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .setIgnoringBatteryOptimizations(app.packageName, true)
    }

    /** Runs the main looper until [condition] holds, failing after [timeoutMillis]. */
    fun idleUntil(what: String, timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        // Wall-clock deadline: real threads have to run, so the looper's own clock is no measure.
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // fail throws, which is what ends the loop on a timeout.
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            // The sleep hands the CPU to background threads between looper passes.
            Thread.sleep(10)
        }
    }

    /** Closes the first-launch warning with "Got it" and waits for the contact list. */
    fun passFirstLaunchWarning(activity: MainActivity) {
        idleUntil("the first-launch warning") {
            activity.findViewById<View?>(R.id.messenger_notification_warning_got_it_button) != null
        }
        // Looked up again rather than reused from the wait, and clicked after the wait has made it
        // non-null.
        activity.findViewById<View>(R.id.messenger_notification_warning_got_it_button).performClick()
        // Waits on the activity's atomic flag rather than on a view.
        idleUntil("the contact list") { activity.isUiInitialized.get() }
    }

    /** Lets the app's background threads run for a while, serving the main looper meanwhile. */
    fun idleFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Collects the non-empty texts of shown TextViews, depth first; isShown being false cuts off a
     * whole hidden subtree.
     */
    fun shownTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
