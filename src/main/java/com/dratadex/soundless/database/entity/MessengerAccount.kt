/*
 * Room entity that links one messenger account, identified by package name and account name, to a
 * contact through contact_id, with separate flags for calls and messages.
 */
package com.dratadex.soundless.database.entity

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

@Entity(tableName = "messenger_accounts")
class MessengerAccount(
        @ColumnInfo(name = "package_name") var packageName: String,
        @ColumnInfo(name = "account_name") var accountName: String,
        @ColumnInfo(name = "contact_id") var contactId: Long,
        @ColumnInfo(name = "is_call_enabled") var isCallEnabled: Boolean,
        @ColumnInfo(name = "is_message_enabled") var isMessageEnabled: Boolean
) {
    /**
     * Left at 0 so Room generates the id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id") var id: Long = 0
}
