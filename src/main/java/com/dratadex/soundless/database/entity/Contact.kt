/*
 * Room entity for the contact table that holds one row per contact with a name, a category index
 * and ringtone options, and lets Room assign the id on insert.
 */
package com.dratadex.soundless.database.entity

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

import com.dratadex.soundless.core.ContactCategory

@Entity(tableName = "contact")
class Contact {
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id") var id: Long = 0
    @ColumnInfo(name = "is_always_ringtone_played") var isAlwaysRingtonePlayed: Boolean = false
    @ColumnInfo(name = "ringtone_volume") var ringtoneVolume: Int = 0
    @ColumnInfo(name = "name") var name: String = ""
    /**
     * Stored as an Int index rather than an object; a new Contact starts at
     * ContactCategory.defaultCategoryIndex.
     */
    @ColumnInfo(name = "category") var category: Int = ContactCategory.defaultCategoryIndex
}
