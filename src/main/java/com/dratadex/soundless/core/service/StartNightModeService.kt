/*
 * Handles the night-start alarm on the IntentService worker thread. It reads the night-mode switch
 * from the database, silences the ringer if the switch is on, and re-arms the alarms. Its
 * companion also computes the next alarm moment for an "H:MM" time and offers the silencing step
 * for use elsewhere.
 */
package com.dratadex.soundless.core.service

import android.app.IntentService
import android.arch.persistence.room.Room
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import com.dratadex.soundless.MainActivity
import com.dratadex.soundless.core.Model
import com.dratadex.soundless.database.AppDatabase
import com.dratadex.soundless.database.entity.AppSetting
import java.util.Calendar

/**
 * Started by the night start alarm: silences ringing when night mode is enabled, then arms the
 * next alarms.
 */
class StartNightModeService : IntentService("StartNightModeService") {

    override fun onHandleIntent(intent: Intent?) {
        // A database instance is opened for this one intent and closed below; the work runs off
        // the main thread, where Room allows queries.
        val database = Room.databaseBuilder(applicationContext, AppDatabase::class.java, MainActivity.DATABASE_NAME).build()
        // The stored text goes through toBoolean, so only "true" in any letter case turns
        // silencing on.
        if (AppSetting.getSettingValue(database.appSettingsDao(), AppSetting.IS_NIGHT_MODE_ENABLED, false.toString()).toBoolean()) {
            enableNightMode(applicationContext)
        }
        database.close()
        // Alarms are re-armed whether or not night mode is enabled, so the schedule goes on after
        // a disabled night.
        Model.setupAllAlarms(applicationContext, false)
    }

    companion object {
        /**
         * The next moment, in epoch ms, that the "H:MM" time comes round: later today, else
         * tomorrow.
         */
        fun getNextAlarmTime(time: String): Long {
            // time must hold two integers separated by a colon, or split and toInt throw.
            val now = Calendar.getInstance()
            val alarm = (now.clone() as Calendar).apply {
                set(Calendar.HOUR_OF_DAY, time.split(":")[0].toInt())
                set(Calendar.MINUTE, time.split(":")[1].toInt())
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            // Example: at 23:30 with time "7:05", today's 07:05 is not after now, so the alarm
            // moves to tomorrow's 07:05; a time equal to now also moves a day.
            if (!alarm.after(now)) {
                alarm.add(Calendar.DAY_OF_MONTH, 1)
            }
            return alarm.timeInMillis
        }

        fun enableNightMode(context: Context) {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.ringerMode = AudioManager.RINGER_MODE_SILENT
        }
    }
}
