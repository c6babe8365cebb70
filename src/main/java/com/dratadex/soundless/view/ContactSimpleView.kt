/*
 * Shows one contact as a compact card: its name and a single line listing the messengers it has
 * accounts in. Each constructor inflates the layout and caches the two text views, and
 * initByContact must be called afterwards to store the contact and fill both views.
 */
package com.dratadex.soundless.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView

import com.dratadex.soundless.R
import com.dratadex.soundless.core.MessengerContactListAcquirer

class ContactSimpleView : FrameLayout {
    /**
     * Stays unset until initByContact runs, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var contact: MessengerContactListAcquirer.ContactWithAccounts
    private lateinit var contactNameView: TextView
    private lateinit var contactPackagesListView: TextView

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context)
    }

    /**
     * Shared by all three constructors, so the text views are found before initByContact writes to
     * them.
     */
    private fun init(context: Context) {
        inflate(context, R.layout.contact_simple_view_layout, this)
        contactNameView = findViewById(R.id.contact_simple_name_view)
        contactPackagesListView = findViewById(R.id.contact_simple_packages_list_view)
    }

    fun initByContact(contact: MessengerContactListAcquirer.ContactWithAccounts) {
        this.contact = contact

        contactNameView.text = contact.name

        val packagesStringBuilder = StringBuilder()
        val packageItemTemplate: String = context.getString(R.string.messengerPackageListItemTemplate)
        val packageItemLastTemplate: String = context.getString(R.string.messengerPackageListItemLastTemplate)

        // With three accounts, the first two use the item template and the third uses the last
        // template; with no accounts the list text is empty.
        for ((index, messengerPackage) in contact.accounts.withIndex()) {
            // The last entry is formatted with its own template
            if (index == contact.accounts.size - 1) {
                packagesStringBuilder.append(packageItemLastTemplate.format(context.getString(messengerPackage.appNameResId)))
            } else {
                packagesStringBuilder.append(packageItemTemplate.format(context.getString(messengerPackage.appNameResId)))
            }
        }

        contactPackagesListView.text = packagesStringBuilder.toString()
    }
}
