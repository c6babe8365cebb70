/*
 * Room query result pairing a Contact with every MessengerAccount whose contact_id equals its id.
 */
package com.dratadex.soundless.database.entity

import android.arch.persistence.room.Embedded
import android.arch.persistence.room.Relation

class ContactEntry {
    @Embedded lateinit var contact: Contact
    @Relation(entityColumn = "contact_id", parentColumn = "id") var messengerAccounts: List<MessengerAccount> = emptyList()
}
