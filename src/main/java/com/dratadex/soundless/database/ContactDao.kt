/*
 * Declares the contact reads and writes, including reads that reach through messenger_accounts.
 */
package com.dratadex.soundless.database

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.Query
import android.arch.persistence.room.Transaction
import android.arch.persistence.room.Update
import com.dratadex.soundless.database.entity.Contact
import com.dratadex.soundless.database.entity.ContactEntry

@Dao
interface ContactDao {
    /**
     * Returns the new row id.
     */
    @Insert
    fun insertContact(contact: Contact): Long

    @Update
    fun updateContact(contact: Contact)

    @Delete
    fun deleteContact(contact: Contact)

    @Query("SELECT * FROM contact")
    fun getAllContacts(): List<Contact>

    /**
     * Runs as a transaction because loading the entries takes a contact query plus a second query
     * for their accounts.
     */
    @Transaction
    @Query("SELECT * FROM contact WHERE is_always_ringtone_played = 1")
    fun getAlwaysRingingContactEntries(): List<ContactEntry>

    /**
     * The IN subquery returns each matching contact once, even when several of its accounts match.
     */
    @Query("SELECT * FROM contact WHERE id IN (SELECT contact_id FROM messenger_accounts WHERE package_name = :packageName AND account_name IN (:names))")
    fun getContactsByAccountPackageAndNames(packageName: String, names: List<String>): List<Contact>
}
