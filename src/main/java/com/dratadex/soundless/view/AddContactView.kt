/*
 * A popup panel that lets the user pick a messenger contact, or type a new name, and request
 * adding it under the category chosen in a spinner. Typing in the search field updates a "new
 * contact" row and hides list rows whose names do not contain the typed text, ignoring case. Rows
 * come either from setContactViewSource, which builds them in portions through GradualUIExecutor,
 * or from setContactList with prebuilt views; both fill contactViewList, which filtering walks. A
 * row click or a new-contact click passes the request to the MainActivity view model with the
 * spinner position and the ring stream's maximum volume.
 */
package com.dratadex.soundless.view

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import com.dratadex.soundless.MainActivity
import com.dratadex.soundless.R
import com.dratadex.soundless.core.ContactCategory
import com.dratadex.soundless.core.MessengerContactListAcquirer.ContactWithAccounts
import com.dratadex.soundless.utils.GradualUIExecutor

class AddContactView : FrameLayout {

    private lateinit var searchView: EditText
    private lateinit var clearNameEditView: View
    private lateinit var newContactView: TextView
    private lateinit var contactListView: LinearLayout
    private lateinit var categorySpinner: Spinner

    /**
     * The last text given to filterContacts; rows built later read it so they start with the right
     * visibility.
     */
    internal var currentFilter = ""

    /**
     * The rows that filtering shows or hides; setContactList replaces it with the caller's list.
     */
    internal var contactViewList = ArrayList<ContactSimpleView>()

    interface AddContactEventListener {
        fun onEvent(contactName: String)
    }

    var onAddContactEvent: AddContactEventListener = object : AddContactEventListener {
        override fun onEvent(contactName: String) {}
    }


    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init(context)
    }

    /**
     * All three constructors call this; the click handlers cast the context to MainActivity, so
     * the view must live in that activity.
     */
    private fun init(context: Context) {
        inflate(context, R.layout.add_contact_view, this)

        contactListView = findViewById(R.id.add_contact_list)
        newContactView = findViewById(R.id.add_contact_new_contact_view)
        searchView = findViewById(R.id.add_contact_name_edit_text)
        clearNameEditView = findViewById(R.id.add_contact_clear_name_edit_button)
        categorySpinner = findViewById(R.id.add_contact_category_spinner)

        // init category spinner
        val categories = ContactCategory.values().map { it.toString(context) }

        // The spinner's items follow ContactCategory.values() order, so a spinner position is also
        // an index into that array.
        val categorySpinnerAdapter = ArrayAdapter(
            context, R.layout.support_simple_spinner_dropdown_item, categories
        )

        categorySpinner.adapter = categorySpinnerAdapter
        categorySpinner.setSelection(ContactCategory.defaultCategoryIndex)

        searchView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            // Reads the whole field rather than the callback arguments. Empty text hides the
            // new-contact row but still filters with "", which every name contains, so all rows
            // show again.
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                val contactName = searchView.text.toString()

                if (contactName.isNotEmpty()) {
                    newContactView.visibility = VISIBLE
                    @Suppress("SpellCheckingInspection")
                    val template =
                        context.getString(R.string.add_contact_new_contact_template)
                    newContactView.text = String.format(template, contactName)
                } else {
                    newContactView.visibility = GONE
                }

                filterContacts(contactName)
            }

            override fun afterTextChanged(p0: Editable?) {
            }
        })

        // clear input
        clearNameEditView.setOnClickListener {
            // Setting the text fires the watcher above, which hides the new-contact row and shows
            // every row again.
            searchView.setText("")
        }

        newContactView.setOnClickListener {
            // A typed contact is sent with an empty account list; the popup then closes and the
            // keyboard is hidden.
            val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            (context as MainActivity).viewModel.requestContactAdd(
                ContactWithAccounts(searchView.text.toString(), listOf()),
                getCategoryIndex(),
                audio.getStreamMaxVolume(AudioManager.STREAM_RING)
            )
            (context as MainActivity).closePopupView()
            (context as MainActivity).hideKeyboard()
        }
    }

    private fun filterContacts(filter: String) {
        currentFilter = filter
        for (contactView in contactViewList) {
            if (isNameSuitableForFilter(contactView.contact.name, filter)) {
                contactView.visibility = VISIBLE
            } else {
                contactView.visibility = GONE
            }
        }
    }

    internal fun isNameSuitableForFilter(
        name: String,
        filter: String
    ): Boolean {
        // Both sides are lowercased, so the name "Anna" with the filter "NN" gives "anna"
        // containing "nn", which is true.
        return name.toLowerCase().contains(filter.toLowerCase())
    }

    fun setContactViewSource(
        contacts: List<ContactWithAccounts>,
        delayAfterFirstPortionMillis: Long
    ) {
        // create a view for every contact; those not matching the filter are hidden

        contactViewList.clear()
        contactListView.removeAllViews()

        // Rows are built in this order, and each click handler looks up its contact by the same
        // index. The sort is case-sensitive, so "bob" comes after "Zed".
        val contactsSorted = contacts.sortedBy { it.name }

        // The arguments ask for 20 rows first, then the given delay, then portions of 50. Loading
        // stops once this view is no longer attached to a window.
        val executor = GradualUIExecutor()
        executor.load(
            contactsSorted,
            context as Activity,
            uiTask = {
                val contactView = ContactSimpleView(context)
                contactView.initByContact(contactsSorted[it])
                contactView.elevation = 1000F

                contactView.setOnClickListener { _ ->
                    val audio =
                        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    (context as MainActivity).viewModel.requestContactAdd(
                        contactsSorted[it],
                        getCategoryIndex(),
                        audio.getStreamMaxVolume(AudioManager.STREAM_RING)
                    )
                    (context as MainActivity).closePopupView()
                }

                contactViewList.add(contactView)

                // Every view is attached; one not matching the filter is hidden. Reading
                // currentFilter here means text typed while portions are still loading also
                // applies to later portions.
                if (!isNameSuitableForFilter(contactsSorted[it].name, currentFilter)) {
                    contactView.visibility = GONE
                }
                contactListView.addView(contactView)
            },
            shouldStop = { !isAttachedToWindow },
            onComplete = {
            },
            portionSize = 50,
            firstPortionSize = 20,
            delayAfterFirstPortionMillis
        )
    }

    fun setContactList(contactList: ArrayList<ContactSimpleView>) {
        // The caller's list is kept by reference and sorted in place. Every view must already have
        // its contact set, or reading it in the sort throws.
        contactViewList = contactList

        contactListView.removeAllViews()

        // sort
        contactList.sortWith { o1, o2 -> o1.contact.name.compareTo(o2.contact.name) }
        // Rows keep whatever visibility they already had; currentFilter is not applied here.
        for (contact in contactList) {
            contactListView.addView(contact)
        }
    }

    fun getCategoryIndex(): Int {
        // Returns a position into ContactCategory.values(); init selects defaultCategoryIndex, so
        // a position is set from the start.
        return categorySpinner.selectedItemPosition
    }
}
