/*
 * Declares the app's Room database of four tables and exposes one DAO per area. Any change to
 * these entities needs a raised version number and a migration.
 */
package com.dratadex.soundless.database

import android.arch.persistence.room.Database
import android.arch.persistence.room.RoomDatabase
import com.dratadex.soundless.database.entity.AppSetting
import com.dratadex.soundless.database.entity.Contact
import com.dratadex.soundless.database.entity.MessengerAccount
import com.dratadex.soundless.database.entity.NightMode

@Database(entities = [Contact::class, NightMode::class, AppSetting::class, MessengerAccount::class], version = 1)
abstract class AppDatabase : RoomDatabase() {
    abstract fun contactDao(): ContactDao
    abstract fun nightModeDao(): NightModeDao
    abstract fun appSettingsDao(): SettingsDao
    abstract fun messengerDao(): MessengerDao
}
