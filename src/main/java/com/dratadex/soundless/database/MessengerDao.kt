/*
 * Declares writes of messenger account rows, one at a time or in batches.
 */
package com.dratadex.soundless.database

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.Update
import com.dratadex.soundless.database.entity.MessengerAccount

@Dao
interface MessengerDao {
    @Insert
    fun insertMessengerAccount(messengerAccount: MessengerAccount): Long

    /**
     * The returned ids follow the iteration order of the collection.
     */
    @Insert
    fun insertMessengerAccounts(messengerAccounts: Collection<MessengerAccount>): List<Long>

    @Delete
    fun deleteMessengerAccount(messengerAccount: MessengerAccount)

    /**
     * Rows are matched by primary key, and their other fields are ignored.
     */
    @Delete
    fun deleteMessengerAccounts(messengerAccounts: List<MessengerAccount>)

    @Update
    fun updateMessengerAccount(messengerAccount: MessengerAccount)
}
