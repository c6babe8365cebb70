/*
 * Tests the night-mode alarms. StartNightModeService and StopNightModeService switch the ringer
 * only when IS_NIGHT_MODE_ENABLED is stored as true, yet always leave both next alarms armed.
 * getNextAlarmTime picks today when the time is still ahead and otherwise tomorrow.
 * Model.setupAllAlarms with true sets the ringer for a window that wraps midnight.
 */
package com.dratadex.soundless.core

import android.media.AudioManager
import com.dratadex.soundless.TestHost
import com.dratadex.soundless.core.BackgroundHost.alarmFor
import com.dratadex.soundless.core.BackgroundHost.audio
import com.dratadex.soundless.core.BackgroundHost.fire
import com.dratadex.soundless.core.service.StartNightModeService
import com.dratadex.soundless.core.service.StopNightModeService
import com.dratadex.soundless.database.entity.AppSetting
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The night-mode alarms and the time rules under them. */
@RunWith(RobolectricTestRunner::class)
class NightModeTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestHost.resetProcessState()

    @After
    fun tearDown() = BackgroundHost.restoreTimeZone()

    /**
     * This is checked after every fire, since each alarm must re-arm the pair whether or not it
     * changed the ringer.
     */
    private fun assertArmed() {
        assertNotNull(alarmFor(StartNightModeService::class.java))
        assertNotNull(alarmFor(StopNightModeService::class.java))
    }

    @Test
    fun alarmsSwitchTheRingerOnlyWithNightModeEnabledAndAlwaysArmTheNextOnes() {
        BackgroundHost.localTimeAt(12)
        BackgroundHost.offMain { Model.setupAllAlarms(app, false) }

        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        // Night mode is not stored as enabled yet, so the ringer set by hand must come through
        // both fires unchanged.
        fire(StartNightModeService::class.java)
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.ringerMode)
        assertArmed()
        audio.ringerMode = AudioManager.RINGER_MODE_SILENT
        fire(StopNightModeService::class.java)
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.ringerMode)
        assertArmed()

        BackgroundHost.store(AppSetting.IS_NIGHT_MODE_ENABLED to "true")
        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        // Once night mode is enabled, start turns normal to silent and stop turns it back.
        fire(StartNightModeService::class.java)
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.ringerMode)
        assertArmed()
        fire(StopNightModeService::class.java)
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.ringerMode)
        assertArmed()
    }

    @Test
    fun nextAlarmTimeIsLaterTodayElseTomorrow() {
        BackgroundHost.localTimeAt(12)
        // At 12:30, 13:05 is still 35 min ahead today, which is 0 whole hours; 12:00 has passed,
        // so it moves to tomorrow, 23 h 30 min away, which is 23.
        BackgroundHost.assertNextAt("13:05", 0, StartNightModeService.getNextAlarmTime("13:05"))
        BackgroundHost.assertNextAt("12:00", 23, StartNightModeService.getNextAlarmTime("12:00"))
    }

    @Test
    fun setupAllAlarmsSwitchesForNowInsideAndOutsideAWindowThatWrapsMidnight() {
        // The stored defaults: night from 23:00 to 8:00.
        BackgroundHost.store(AppSetting.IS_NIGHT_MODE_ENABLED to "true")
        val silent = AudioManager.RINGER_MODE_SILENT
        val normal = AudioManager.RINGER_MODE_NORMAL
        // 2:30 falls inside 23:00 to 8:00 because the window wraps midnight, so the ringer goes
        // silent; 12:30 falls outside, so it goes normal.
        for ((hour, expected) in listOf(2 to silent, 12 to normal)) {
            BackgroundHost.localTimeAt(hour)
            // Each pass starts from the opposite mode, so the check passes only if setupAllAlarms
            // actually switched the ringer.
            audio.ringerMode = if (expected == silent) normal else silent
            BackgroundHost.offMain { Model.setupAllAlarms(app, true) }
            assertEquals("at $hour:30", expected, audio.ringerMode)
        }
    }
}
