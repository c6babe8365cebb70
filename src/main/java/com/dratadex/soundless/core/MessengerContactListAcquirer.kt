/*
 * Builds lists of contacts paired with the messenger packages they hold accounts in. For a single
 * package, acquireContacts either copies the view model's availableToAddContacts (phone and SMS)
 * or reads matching data rows from the contacts provider. acquireAllContacts instead scans every
 * data row once and groups the known packages under each display name.
 */
package com.dratadex.soundless.core

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.ContactsContract
import com.dratadex.soundless.MainActivity
import com.dratadex.soundless.core.resolver.MessengerPackage
import com.dratadex.soundless.core.resolver.Packages

object MessengerContactListAcquirer {
    /**
     * One entry per contact name, with the messenger packages found for that name; acquireContacts
     * always puts exactly one package in accounts.
     */
    data class ContactWithAccounts(
        val name: String,
        val accounts: List<MessengerPackage>
    )

    fun acquireContacts(
        context: Context,
        messengerPackage: MessengerPackage
    ): List<ContactWithAccounts> {
        val contactList = ArrayList<ContactWithAccounts>()

        if (
            messengerPackage.packageName in
            arrayOf(Packages.PHONE_PACKAGE_NAME, Packages.SMS_PACKAGE_NAME)
        ) {
            // The context must be a MainActivity here, or the cast throws ClassCastException.
            contactList.addAll((context as MainActivity).viewModel.availableToAddContacts)
        } else if (Build.VERSION.SDK_INT < 23 ||
            context.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
        ) {
            // Matches data rows whose account type and data set equal accountTypeKey. Each
            // matching row adds an entry, so a contact with several rows is listed several times.
            // Without READ_CONTACTS the provider is not queried and the list stays empty.
            val cursor = context.contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                arrayOf(ContactsContract.Contacts.DISPLAY_NAME),
                "${ContactsContract.RawContacts.ACCOUNT_TYPE_AND_DATA_SET}= ?",
                arrayOf(messengerPackage.accountTypeKey),
                null
            )!!

            val nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)

            while (cursor.moveToNext()) {
                val name = cursor.getString(nameIndex)
                contactList.add(ContactWithAccounts(name, listOf(messengerPackage)))
            }
            cursor.close()
        }
        return contactList
    }

    /**
     * Contacts are keyed by display name, so two people with the same name merge into one entry. A
     * name whose rows match no known package still appears, with an empty account list. Example:
     * rows (Ann, typeA), (Ann, typeB), (Bob, other) give Ann with packages A and B, and Bob with
     * none.
     */
    fun acquireAllContacts(context: Context): List<ContactWithAccounts> {
        val packages = Packages.getPackages(context)
        val analyzedMessengerPackages = ArrayList<ContactWithAccounts>()

        val contactList = ArrayList<ContactWithAccounts>()
        // The HashSet keeps a package only once when one name has several rows of the same account
        // type.
        val contactMessengerPackageMap = HashMap<String, HashSet<MessengerPackage>>()
        val cursor = context.contentResolver.query(
            ContactsContract.Data.CONTENT_URI,
            null,
            null,
            null,
            null
        )

        while (cursor!!.moveToNext()) {
            val id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
            val accountTypeAndDataSet =
                cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE_AND_DATA_SET))
            // A row's packages are those whose accountTypeKey equals the row's account type and
            // data set.
            val messengerPackagesForThisContact = packages.filter { it.accountTypeKey == accountTypeAndDataSet }
            contactMessengerPackageMap.getOrPut(id, { HashSet() }).addAll(
                messengerPackagesForThisContact
            )
        }
        // Entries come out in HashMap order, not provider order.
        for ((key, value) in contactMessengerPackageMap) {
            val newElement = ContactWithAccounts(key, value.toList())
            contactList.add(newElement)
        }
        cursor.close()
        analyzedMessengerPackages.addAll(contactList)

        return analyzedMessengerPackages
    }
}
