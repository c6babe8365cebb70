/*
 * Declares lookups of one setting by name, as a single read or as a LiveData of its value, plus
 * insert and update.
 */
package com.dratadex.soundless.database

import android.arch.lifecycle.LiveData
import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.Query
import android.arch.persistence.room.Update
import com.dratadex.soundless.database.entity.AppSetting

@Dao
interface SettingsDao {
    /**
     * Returns null when no row has the name.
     */
    @Query("SELECT * FROM app_settings WHERE name = :name LIMIT 1")
    fun getSetting(name: String): AppSetting?

    @Query("SELECT value FROM app_settings WHERE name = :name LIMIT 1")
    fun getSettingLiveData(name: String): LiveData<String>

    /**
     * Returns the new row id.
     */
    @Insert
    fun insertSetting(setting: AppSetting): Long

    /**
     * Matches the row by its primary key.
     */
    @Update
    fun updateSetting(setting: AppSetting)
}
