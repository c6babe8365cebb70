/*
 * Declares access to a single night-mode row.
 */
package com.dratadex.soundless.database

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.Query
import android.arch.persistence.room.Update
import com.dratadex.soundless.database.entity.NightMode

@Dao
interface NightModeDao {
    @Insert
    fun insertNightMode(nightMode: NightMode)

    @Update
    fun updateNightMode(nightMode: NightMode)

    /**
     * Reads only the row with id 1, so the result is null until that row exists.
     */
    @Query("SELECT * FROM night_mode WHERE id = 1")
    fun getNightMode(): NightMode?
}
