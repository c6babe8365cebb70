/*
 * Handles the night-stop alarm on the IntentService worker thread. It opens the database and reads
 * the night-mode switch, restoring normal ringing if the switch is on. It then closes the database
 * and re-arms the alarms.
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

/**
 * Started by the night stop alarm: lets the phone ring again when night mode is enabled, then arms
 * the next alarms.
 */
class StopNightModeService : IntentService("StopNightModeService") {

    override fun onHandleIntent(intent: Intent?) {
        val database = Room.databaseBuilder(applicationContext, AppDatabase::class.java, MainActivity.DATABASE_NAME).build()
        if (AppSetting.getSettingValue(database.appSettingsDao(), AppSetting.IS_NIGHT_MODE_ENABLED, false.toString()).toBoolean()) {
            disableNightMode(applicationContext)
        }
        database.close()
        // Runs after the database is closed and regardless of the switch, so the next night's
        // alarms are always scheduled.
        Model.setupAllAlarms(applicationContext, false)
    }

    companion object {
        fun disableNightMode(context: Context) {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Sets normal ringing unconditionally, without restoring whatever mode was in effect
            // before the night.
            audioManager.ringerMode = AudioManager.RINGER_MODE_NORMAL
        }
    }
}
