/*
 * Sends BOOT_COMPLETED through the app's registered receivers and checks what Model.boot leaves
 * behind: a listener-restart alarm about 20 seconds out, the next start and stop night-mode
 * alarms, the ringer switched for the current time, a settings observer, and a start of
 * PeriodicCheckingService. That start intent is then run by hand on the main looper to count
 * notification-listener rebind requests, one per minute, until
 * BootReceiver.isNotificationListenerConnected is set. The second test fires the restart alarm and
 * checks that it prompts only while the listener is not connected. Every test begins from
 * TestHost.resetProcessState.
 */
package com.dratadex.soundless.core

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.provider.Settings
import com.dratadex.soundless.MainActivity
import com.dratadex.soundless.TestHost
import com.dratadex.soundless.core.BackgroundHost.alarmFor
import com.dratadex.soundless.core.BackgroundHost.audio
import com.dratadex.soundless.core.receiver.BootReceiver
import com.dratadex.soundless.core.receiver.BootReceiver.RestartNotificationListenerService
import com.dratadex.soundless.core.service.PeriodicCheckingService
import com.dratadex.soundless.core.service.StartNightModeService
import com.dratadex.soundless.core.service.StopNightModeService
import com.dratadex.soundless.database.entity.AppSetting
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNotificationListenerService
import java.time.Duration

/** BOOT_COMPLETED, the restart alarm and the periodic listener check. */
@RunWith(RobolectricTestRunner::class)
class BootTest {
    /**
     * The shadow of this application records every broadcast, service start and activity start the
     * tests inspect.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Both tests set the process-wide isNotificationListenerConnected flag, so each needs the
        // same starting state or their order would matter.
        TestHost.resetProcessState()
    }

    @After
    fun tearDown() = BackgroundHost.restoreTimeZone()

    /** Sends BOOT_COMPLETED and waits for Model.boot on the receiver's thread; gives its service start. */
    private fun boot(): Intent {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // The service start comes from the receiver's thread, so the test polls for it instead of
        // idling the main looper once.
        TestHost.idleUntil("Model.boot") { periodic() != null }
        return periodic()!!
    }

    /**
     * allStartedServices keeps every start made so far; the component may be null on an implicit
     * intent, hence the safe call.
     */
    private fun periodic() = shadowOf(app).allStartedServices
        .firstOrNull { it.component?.className == PeriodicCheckingService::class.java.name }

    @Test
    fun bootArmsTheAlarmsSwitchesTheRingerForNowAndKeepsTheListenerBound() {
        // 23 is inside the 22:15 to 7:45 window stored below, which wraps midnight, so boot should
        // silence the ringer.
        BackgroundHost.localTimeAt(23)
        BackgroundHost.store(AppSetting.IS_NIGHT_MODE_ENABLED to "true",
            AppSetting.NIGHT_MODE_FROM to "22:15", AppSetting.NIGHT_MODE_TO to "7:45")
        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        // The alarm is set at some instant during boot, so its time is bounded by the clock read
        // before and after boot.
        val before = System.currentTimeMillis()
        val periodic = boot()

        assertTrue(alarmFor(RestartNotificationListenerService::class.java)!!.triggerAtTime
                in before + 20_000..System.currentTimeMillis() + 20_000)
        // With the clock at 23:30, as NightModeTest's messages suggest, 22:15 is 22 h 45 min away
        // and 7:45 is 8 h 15 min away, giving the hour counts 22 and 8.
        BackgroundHost.assertNextAt("22:15", 22, alarmFor(StartNightModeService::class.java)!!.triggerAtTime)
        BackgroundHost.assertNextAt("7:45", 8, alarmFor(StopNightModeService::class.java)!!.triggerAtTime)
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.ringerMode)
        // EventReceiver takes the same broadcast and watches the system settings.
        assertFalse(shadowOf(app.contentResolver).getContentObservers(Settings.System.CONTENT_URI).isEmpty())

        // The shadow's rebind count is static, so only the change from this baseline is checked.
        val rebinds = ShadowNotificationListenerService.getRebindRequestCount()
        val checking = Robolectric.buildService(PeriodicCheckingService::class.java, periodic).create().startCommand(0, 1)
        val main = shadowOf(Looper.getMainLooper())
        // idle runs only what is due now, so one rebind here means the first check is not delayed.
        main.idle()
        assertEquals(rebinds + 1, ShadowNotificationListenerService.getRebindRequestCount())
        // Sixty more seconds bring exactly one more check while the listener is still unconnected.
        main.idleFor(Duration.ofSeconds(60))
        assertEquals(rebinds + 2, ShadowNotificationListenerService.getRebindRequestCount())
        BootReceiver.isNotificationListenerConnected.set(true)
        // Once the flag is set, a further minute brings no rebind.
        main.idleFor(Duration.ofSeconds(60))
        assertEquals(rebinds + 2, ShadowNotificationListenerService.getRebindRequestCount())
        checking.destroy()
    }

    @Test
    fun restartAlarmPromptsOnlyWhileTheListenerIsNotConnected() {
        boot()
        // The fired alarm's intent is kept so the same alarm can be run again at the end.
        val intent = BackgroundHost.fire(RestartNotificationListenerService::class.java)

        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // savedIntent is the intent wrapped by the notification's PendingIntent, that is, what a
        // tap would open.
        val tapped = shadowOf(notifications.getNotification(BootReceiver.NotificationListenerRestartNotificationId)
            .contentIntent).savedIntent
        // nextStartedActivity consumes the start, so the null check at the end can only see a new
        // one.
        val started = shadowOf(app).nextStartedActivity
        for (opened in listOf(tapped, started)) {
            assertEquals(MainActivity::class.java.name, opened.component!!.className)
            assertTrue(opened.getBooleanExtra(BootReceiver.restartNotificationListenerExtra, false))
        }
        // Started from a service, the activity needs a task of its own.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        BootReceiver.isNotificationListenerConnected.set(true)
        BackgroundHost.run(RestartNotificationListenerService::class.java, intent)
        // All notifications were cancelled before this run, so a count of zero means the connected
        // case posted nothing.
        assertEquals(0, notifications.size())
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
