/*
 * Room entity that stores each app setting as a name/value string row in app_settings, with
 * companion helpers that read, create or update a row by name through SettingsDao. Both read
 * helpers insert a row holding the caller's default when the name is missing, so a later
 * updateSetting for that name finds a row.
 */
package com.dratadex.soundless.database.entity

import android.arch.lifecycle.LiveData
import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

import com.dratadex.soundless.database.SettingsDao

@Entity(tableName = "app_settings")
class AppSetting(
        @ColumnInfo(name = "name") var name: String,
        @ColumnInfo(name = "value") var value: String
) {
    /**
     * Left at 0 so Room assigns the id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id") var id: Long = 0

    /**
     * Changes this instance in place and returns it, so updateSetting can pass the result straight
     * to the DAO.
     */
    fun withValue(value: String): AppSetting {
        this.value = value
        return this
    }

    companion object {
        /**
         * These constants are the keys stored in the name column; every value is kept as a String,
         * so numbers and flags are stored as text.
         */
        val IS_AUTO_START_PERMISSION_GRANTED = "is_auto_start_permission_granted"

        val IS_NO_POWER_RESTRICTIONS_GRANTED = "is_no_power_restrictions_granted"

        val ALLOWED_TO_CALL_CATEGORY = "allowed_to_call_category"

        val DO_CANCEL_NOTIFICATIONS_FROM_UNIMPORTANT_CONTACTS = "do_cancel_notifications_from_unimportant_contacts"

        val DO_CANCEL_OTHER_NOTIFICATIONS_FROM_MESSENGERS = "do_cancel_other_notifications_from_messengers"

        val IS_NIGHT_MODE_ENABLED = "is_night_mode_enabled"
        val NIGHT_MODE_FROM = "night_mode_from"
        val NIGHT_MODE_TO = "night_mode_to"
        val NIGHT_MODE_ALLOWED_CATEGORY = "night_mode_allowed_category"

        val RINGTONE_VOLUME = "ringtone_volume"

        /**
         * When no row holds the setting yet, the default row is inserted and the query repeated so
         * the returned LiveData covers the new row.
         */
        fun getSettingLiveData(dao: SettingsDao, settingName: String, defaultValue: String): LiveData<String> {
            var setting: LiveData<String> = dao.getSettingLiveData(settingName)
            if (dao.getSetting(settingName) == null) {
                dao.insertSetting(AppSetting(settingName, defaultValue))
                setting = dao.getSettingLiveData(settingName)
            }
            return setting
        }

        /**
         * On a missing row the default is inserted and the generated id is copied into the new
         * object, so the default is returned.
         */
        fun getSettingValue(dao: SettingsDao, settingName: String, defaultValue: String): String {
            val setting: AppSetting = dao.getSetting(settingName)
                    ?: AppSetting(settingName, defaultValue).also { it.id = dao.insertSetting(it) }
            return setting.value
        }

        fun updateSetting(dao: SettingsDao, settingName: String, settingValue: String) {
            val setting = dao.getSetting(settingName)
            // A row for settingName must already exist, for example one created by getSettingValue
            // or getSettingLiveData; otherwise the !! throws a NullPointerException.
            dao.updateSetting(setting!!.withValue(settingValue))
        }
    }
}
