/*
 * Helpers for testing the background services. Settings are stored through the app's Room
 * database, and the local time is set by swapping the default time zone. Alarms are found and
 * fired through Robolectric's AlarmManager shadow, and IntentServices run to completion. fire()
 * chains these steps: it drops the alarm, picks up the service its PendingIntent started, and runs
 * that service until it stops itself. A test that calls localTimeAt must call restoreTimeZone
 * afterwards, since the default zone is process-wide and savedZone holds the original.
 */
package com.dratadex.soundless.core

import android.app.AlarmManager
import android.app.IntentService
import android.arch.persistence.room.Room
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import com.dratadex.soundless.MainActivity
import com.dratadex.soundless.TestHost
import com.dratadex.soundless.database.AppDatabase
import com.dratadex.soundless.database.entity.AppSetting
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone

/** The host's side of the background parts: stored data, the local clock, alarms and services. */
object BackgroundHost {
    /**
     * Getters rather than stored values, so each use reaches the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    val audio get() = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private var savedZone: TimeZone? = null

    /**
     * Builds a new handle on every call, and the caller must close it.
     */
    fun database(): AppDatabase = Room.databaseBuilder(app, AppDatabase::class.java, MainActivity.DATABASE_NAME)
        .allowMainThreadQueries().build()

    /**
     * Opens one handle for all the pairs and closes it after the last one.
     */
    fun store(vararg settings: Pair<String, String>) = database().apply {
        settings.forEach {
            AppSetting.getSettingValue(appSettingsDao(), it.first, it.second)
            AppSetting.updateSetting(appSettingsDao(), it.first, it.second)
        }
    }.close()

    /** Moves the default time zone so that the local time now reads [hour]:30. */
    fun localTimeAt(hour: Int) {
        // Saved only on the first call, so repeated calls still restore the original zone.
        if (savedZone == null) savedZone = TimeZone.getDefault()
        val day = 86_400_000L
        // Target ms of day minus the current UTC ms of day, shifted into [-12 h, 12 h). At 10:00
        // UTC with hour 14: 52,200,000 − 36,000,000 + 43,200,000 = 59,400,000, minus 43,200,000
        // gives +4.5 h, so the local time reads 14:30.
        val offset = Math.floorMod((hour * 60 + 30) * 60_000L - System.currentTimeMillis() % day + day / 2, day) - day / 2
        // Within ±12 h the offset fits an Int.
        TimeZone.setDefault(SimpleTimeZone(offset.toInt(), "local"))
    }

    fun restoreTimeZone() {
        savedZone?.let { TimeZone.setDefault(it) }
        savedZone = null
    }

    /** Checks that [millis] is [time] ("H:MM", local) and lies [hours] to [hours] + 1 h ahead. */
    fun assertNextAt(time: String, hours: Int, millis: Long) {
        val at = Calendar.getInstance().apply { timeInMillis = millis }
        // The seconds and milliseconds must both be zero, so the instant must fall exactly on the
        // minute; the hour is unpadded.
        assertEquals("$time:00.000", "%d:%02d:%02d.%03d".format(at[Calendar.HOUR_OF_DAY], at[Calendar.MINUTE],
            at[Calendar.SECOND], at[Calendar.MILLISECOND]))
        // Integer division truncates: 2.9 h ahead counts as 2, so any instant from 2 to just under
        // 3 hours ahead passes with hours = 2.
        assertEquals(hours.toLong(), (millis - System.currentTimeMillis()) / 3_600_000)
    }

    /** Runs [block] off the main looper, as the app's own callers do (Room refuses the main thread). */
    fun offMain(block: () -> Unit) = Thread(block).apply { start() }.join()

    /**
     * Matches on the class targeted by the PendingIntent's saved intent; null when no alarm
     * targets the service.
     */
    fun alarmFor(service: Class<*>): ScheduledAlarm? = alarms.scheduledAlarms
        .firstOrNull { shadowOf(it.operation).savedIntent.component?.className == service.name }

    /** Starts an IntentService as the system does and waits until it has stopped itself. */
    fun <T : IntentService> run(service: Class<T>, intent: Intent) {
        // Start flags 0 and start id 1, as for a first start.
        val controller = Robolectric.buildService(service, intent).create().startCommand(0, 1)
        // The service works on its own worker thread, so the main looper is served until it calls
        // stopSelf.
        TestHost.idleUntil("${service.simpleName} done") { shadowOf(controller.get()).isStoppedBySelf }
        controller.destroy()
    }

    /** Fires the alarm set for [service]: it is dropped, its PendingIntent starts the service. */
    fun <T : IntentService> fire(service: Class<T>): Intent {
        // Cleared first, so the next started service is the one the alarm starts.
        shadowOf(app).clearStartedServices()
        // The non-null assertion fails the test when no alarm is set for the service.
        alarms.fireAlarm(alarmFor(service)!!)
        val intent = shadowOf(app).nextStartedService
        assertEquals(service.name, intent.component!!.className)
        run(service, intent)
        // Returned so tests can inspect the extras the alarm carried.
        return intent
    }
}
