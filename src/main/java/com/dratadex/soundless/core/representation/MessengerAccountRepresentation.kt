/*
 * Copies a MessengerAccount's id, package, account name and owning contact id once, at
 * construction.
 */
package com.dratadex.soundless.core.representation

import com.dratadex.soundless.database.entity.MessengerAccount

class MessengerAccountRepresentation(account: MessengerAccount) {
    val id = account.id
    val packageName = account.packageName
    val accountName = account.accountName
    val contactId = account.contactId
}
