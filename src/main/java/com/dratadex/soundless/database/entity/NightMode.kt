/*
 * Room entity for the night_mode table that holds an enabled flag and start and end times stored
 * as text.
 */
package com.dratadex.soundless.database.entity

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

@Entity(tableName = "night_mode")
class NightMode {

    @ColumnInfo(name = "is_enabled") var isEnabled: Boolean = false
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id") var id: Long = 1
    @ColumnInfo(name = "start") var start: String = "23:00"
    @ColumnInfo(name = "end") var end: String = "8:00"
}
