/*
 * Runs a popup in which the user picks a messenger package and types an account name to attach to
 * an existing contact, then hands both to the activity's view model. Choosing a package in the
 * spinner calls onPackageSelected, which reveals the name field, loads that messenger's contacts
 * and passes them to fillSuggestionList. That method feeds them from a worker thread to the UI
 * thread in portions through addSuggestionViews, which keeps every view in suggestionViewList but
 * shows only those whose names match the typed text. currentSuggestionRequestId ties each worker
 * to its request: a newer selection or onDetach changes it, after which stale portions are dropped
 * and the worker stops. contact must be set before the view is created.
 */
package com.dratadex.soundless.fragment

import android.animation.ObjectAnimator
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import com.dratadex.soundless.MainActivity
import com.dratadex.soundless.R
import com.dratadex.soundless.core.MessengerContactListAcquirer
import com.dratadex.soundless.core.representation.ContactRepresentation
import com.dratadex.soundless.core.resolver.MessengerPackage
import com.dratadex.soundless.core.resolver.Packages
import com.dratadex.soundless.utils.GradualUIExecutor
import com.dratadex.soundless.view.ContactFullView
import com.dratadex.soundless.view.ContactSimpleView
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean

class AddMessengerFragment : Fragment() {

    /**
     * Must be assigned before onCreateView; its accounts map is read there and by the suggestion
     * worker, and each value is dereferenced with !!, so a null entry throws.
     */
    lateinit var contact: ContactRepresentation

    /**
     * When non-empty, the spinner offers only the package with this name and no placeholder entry.
     */
    var preselectedPackage = ""

    data class Result(val messengerPackage: MessengerPackage, val accountName: String)

    lateinit var resultListener: (Result) -> Unit

    private lateinit var okButton: Button
    private lateinit var nameEditText: EditText
    private lateinit var clearNameEditButton: View
    private lateinit var nameEditSection: View
    private lateinit var accountNameClarification: TextView
    private lateinit var contactNameSuggestionSection: View
    private lateinit var contactNameSuggestionView: TextView
    private lateinit var contactsSuggestionSection: View
    private lateinit var contactsSuggestionList: LinearLayout
    private lateinit var suggestionListProgressBar: ProgressBar

    private var suggestionListLoader: GradualUIExecutor? = null

    private fun startSuggestionListProgressBar() {
        suggestionListProgressBar.visibility = View.VISIBLE
    }

    private fun stopSuggestionListProgressBar() {
        suggestionListProgressBar.visibility = View.GONE
    }

    /**
     * Identifies the newest suggestion load; written on the UI thread and read by worker threads,
     * hence volatile. A negative value means the fragment is detached.
     */
    @Volatile
    private var currentSuggestionRequestId = -1L

    override fun onDetach() {
        // Both the worker's flush check and the block it posts test for a negative id, so a
        // running worker quits at its next flush.
        currentSuggestionRequestId = -1
        super.onDetach()
    }

    /**
     * Case-insensitive substring test against the current filter; an empty filter matches every
     * name, and filter "an" matches "Plant" but not "Tree".
     */
    private fun contactNameSatisfiesFilter(name: String) = name.toLowerCase().contains(suggestionFilter.toLowerCase())

    /**
     * Rebuilds the visible list from suggestionViewList rather than from what is shown, so
     * widening the filter brings back views hidden earlier.
     */
    private fun filterSuggestions(filter: String) {
        suggestionFilter = filter
        contactsSuggestionList.removeAllViews()
        suggestionViewList.forEach {
            if (contactNameSatisfiesFilter(it.contact.name)) {
                contactsSuggestionList.addView(it)
            }
        }
    }

    /**
     * Runs on the UI thread for each portion and returns false when requestId is no longer
     * current, telling the worker to stop. Old suggestions stay on screen until the first portion
     * of a new request replaces them.
     */
    internal fun addSuggestionViews(suggestionViews: List<ContactSimpleView>, requestId: Long): Boolean {
        if (requestId != currentSuggestionRequestId) {
            return false
        } else {
            // fillSuggestionList resets the flag for each request, so this clear happens once per
            // request.
            if (isFirstAddition.get()) {
                contactsSuggestionList.removeAllViews()
                suggestionViewList.clear()
                isFirstAddition.set(false)
            }

            suggestionViews.forEach {
                if (requestId == currentSuggestionRequestId) {
                    // Every view is kept, even one the filter hides, so filterSuggestions can show
                    // it later.
                    suggestionViewList.add(it)
                    if (contactNameSatisfiesFilter(it.contact.name)) {
                        contactsSuggestionList.addView(it)
                    }
                } else {
                    return false
                }
            }
            return true
        }
    }

    /**
     * Starts a worker that skips contacts already attached on this package and hands the rest to
     * the UI thread in portions. Worker and UI block alternate through a one-permit semaphore: the
     * worker holds the permit, posts a block, then waits on acquire until that block has used
     * itemBuffer and released it, so the two threads never touch the buffer at once.
     */
    private fun fillSuggestionList(suggestedContacts: List<MessengerContactListAcquirer.ContactWithAccounts>,
                                   messengerPackage: MessengerPackage,
                                   delayAfterFirstPortion: Long) {
        // The start time serves as the request id; a later call overwrites it and makes this
        // worker's portions stale.
        val requestId = System.currentTimeMillis()
        currentSuggestionRequestId = requestId
        isFirstAddition.set(true)
        val semaphore = Semaphore(1)
        val doFinish = AtomicBoolean(false)
        Thread(object : Runnable {
            override fun run() {

                // The worker takes the single permit here and holds it between flushes.
                Thread.sleep(100)
                semaphore.acquire()

                val portionSize = 50
                val itemBuffer = ArrayList<Int>()
                for (i in 0 until suggestedContacts.size) {
                    val contactToSuggest = suggestedContacts[i]
                    // A contact counts as existing when the contact already has an account with
                    // the same name and package name.
                    val isAccountAlreadyExist = contact.accounts.any {
                        it.value!!.accountName == contactToSuggest.name && it.value!!.packageName == messengerPackage.packageName
                    }
                    if (!isAccountAlreadyExist) {
                        itemBuffer += i
                    }

                    // Push the buffered items to the UI at the end and at every 20th item of each portion
                    if (i == suggestedContacts.size-1
                            || (i % portionSize == 19)) {
                        // With portionSize 50, flushes fall at indices 19, 69, 119 and so on, plus
                        // the last index: 100 contacts go out as 20, 50 and 30 items. A negative
                        // id means the fragment detached, so the worker quits without posting.
                        if (currentSuggestionRequestId<0) {
                            return
                        }
                        // Read once: the fragment may detach after the check above.
                        (activity ?: return).runOnUiThread {
                            // Rechecked on the UI thread because onDetach may run between posting
                            // and execution.
                            if (currentSuggestionRequestId<0) {
                                doFinish.set(true)
                                // The worker waits for this permit before it sees doFinish.
                                semaphore.release()
                                return@runOnUiThread
                            }
                            val viewBuffer = ArrayList<ContactSimpleView>()
                            itemBuffer.forEach { suggestionPosition ->
                                val suggestion = suggestedContacts[suggestionPosition]
                                val contactView = ContactSimpleView(requireContext())
                                contactView.initByContact(suggestion)
                                // Tapping a suggestion copies its name into the field, which in
                                // turn refilters the list through the text watcher.
                                contactView.setOnClickListener {
                                    nameEditText.setText(suggestion.name)
                                }
                                viewBuffer += contactView
                            }
                            // False means a newer request has taken over; the worker reads
                            // doFinish after the permit is released below.
                            if (!addSuggestionViews(viewBuffer, requestId)) {
                                doFinish.set(true)
                            }
                            // Cleared before the release so the worker can refill the buffer for
                            // the next portion.
                            itemBuffer.clear()
                            semaphore.release()
                        }
                        // Blocks until the posted block releases the permit; the short sleep after
                        // it spaces out the portions.
                        semaphore.acquire()
                        Thread.sleep(20)
                    }
                    // Only the UI block sets doFinish, and the acquire above ensures that block
                    // has finished before this read.
                    if (doFinish.get()) {
                        return
                    }
                }
            }
        }).start()
    }

    /**
     * Set per request so addSuggestionViews clears the previous request's views once, when its
     * first portion arrives.
     */
    private var isFirstAddition = AtomicBoolean(true)
    /**
     * Last text passed to filterSuggestions; portions arriving later are filtered against it too.
     */
    private var suggestionFilter: String = ""
    /**
     * All views of the current request, including those the filter hides.
     */
    private val suggestionViewList = ArrayList<ContactSimpleView>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The inflated layout is wrapped in this FrameLayout, which becomes the fragment's root
        // view.
        val view = FrameLayout(requireContext())
        inflater.inflate(R.layout.add_messenger_view_layout, view, true)

        // Tapping outside the content closes the popup the same way as the back key.
        view.findViewById<View>(R.id.add_messenger_background).setOnClickListener {
            (activity as MainActivity).onBackPressed()
        }

        view.findViewById<View>(R.id.add_messenger_content_background).setOnClickListener {
            // Stub, prevents click on content opens add messenger popup view
        }

        okButton = view.findViewById(R.id.add_messenger_ok_button)

        nameEditText = view.findViewById(R.id.add_messenger_name_edit_text)
        clearNameEditButton = view.findViewById(R.id.add_messenger_clear_name_edit_button)
        nameEditSection = view.findViewById(R.id.add_messenger_name_edit_section)
        accountNameClarification = view.findViewById(R.id.add_messenger_account_name_clarification_view)
        contactNameSuggestionSection = view.findViewById(R.id.add_messenger_contact_name_suggestion_section)
        contactNameSuggestionView = view.findViewById(R.id.add_messenger_suggested_name)
        contactsSuggestionSection = view.findViewById(R.id.add_messenger_contacts_suggestion_section)
        contactsSuggestionList = view.findViewById(R.id.add_messenger_contacts_suggestion_list)
        suggestionListProgressBar = view.findViewById(R.id.add_messenger_suggestion_list_progressbar)

        // The template's format placeholder receives the contact's name; tapping the hint copies
        // that name into the field.
        val suggestionTemplate = requireContext().getString(R.string.messengerAccountContactNameSuggestionTemplate)
        contactNameSuggestionView.text = String.format(suggestionTemplate, contact.contactName)
        contactNameSuggestionView.setOnClickListener {
            nameEditText.setText(contact.contactName)
        }

        // Refilters on every edit, so the list tracks the field as the user types.
        nameEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                filterSuggestions(nameEditText.text.toString())
            }
        })

        val preselectedPackageExists = preselectedPackage.length > 0
        val messengerTypeSpinnerVariants = ArrayList<String>()
        // The placeholder takes position 0 only without a preselected package, which shifts every
        // package one position down in the spinner.
        if (!preselectedPackageExists) {
            messengerTypeSpinnerVariants += requireContext().getString(R.string.selectMessengerPlaceholder)
        }
        val packageVariants = ArrayList<MessengerPackage>()
        Packages.getPackages(requireContext()).forEach {
            if (preselectedPackageExists) {
                if (it.packageName == preselectedPackage) {
                    messengerTypeSpinnerVariants += requireContext().getString(it.appNameResId)
                    packageVariants += it
                }
            } else {
                // Packages the contact already has an account on are left out of the choice.
                val isExist = contact.accounts.any {account -> account.value!!.packageName == it.packageName }
                if (!isExist) {
                    messengerTypeSpinnerVariants += requireContext().getString(it.appNameResId)
                    packageVariants += it
                }
            }
        }
        val messengerTypeSpinnerAdapter = ArrayAdapter<String>(activity as Context, android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item, messengerTypeSpinnerVariants)
        val messengerTypeSpinner = view.findViewById<Spinner>(R.id.add_messenger_type_spinner)
        messengerTypeSpinner.adapter = messengerTypeSpinnerAdapter
        messengerTypeSpinner.setSelection(0)
        messengerTypeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onNothingSelected(parent: AdapterView<*>?) {}

            // With a preselected package the lookup is by name, and a missing match gives null,
            // which disables input; otherwise position 0 is the placeholder and position 2, for
            // example, maps to packageVariants[1].
            override fun onItemSelected(parent: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
                if (preselectedPackageExists) {
                    onPackageSelected(packageVariants.firstOrNull {
                        pack -> pack.packageName == preselectedPackage
                    })
                } else {
                    if (messengerTypeSpinner.selectedItemPosition > 0) {
                        onPackageSelected(packageVariants[messengerTypeSpinner.selectedItemPosition - 1])
                    } else {
                        onPackageSelected(null)
                    }
                }
            }
        }

        // Runs after each change: OK is enabled only while the field holds text.
        nameEditText.addTextChangedListener(object: TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {
                okButton.isEnabled = nameEditText.text.isNotEmpty()
            }
        })

        clearNameEditButton.setOnClickListener {
            nameEditText.setText("")
        }

        okButton.setOnClickListener {
            // The handler replaces itself with a no-op first, so taps arriving before the popup
            // closes send no second request.
            okButton.setOnClickListener {
                // Stub, prevents multi button click processing
            }
            // The same placeholder offset as in onItemSelected applies here.
            val chosenPackage =
                if (preselectedPackageExists) {
                    packageVariants.first()
                } else {
                    packageVariants[messengerTypeSpinner.selectedItemPosition - 1]
                }
            (requireActivity() as MainActivity).viewModel.requestMessengerAccountAdd(
                    contact,
                    chosenPackage.packageName,
                    nameEditText.text.toString())
            (activity as MainActivity).closePopupView()
        }

        // Keeps the single preselected entry selected, which onItemSelected resolves by name.
        if (preselectedPackageExists) {
            messengerTypeSpinner.setSelection(0)
        }

        return view
    }

    /**
     * Switches the popup between two states: with a package it opens the name field and loads
     * suggestions, with null it hides and collapses everything and disables OK.
     */
    private fun onPackageSelected(chosenPackage: MessengerPackage?) {
        if (chosenPackage!=null) {
            nameEditText.isEnabled = true
            nameEditSection.visibility = View.VISIBLE
            nameEditText.inputType = InputType.TYPE_CLASS_TEXT
            nameEditText.hint = requireContext().getString(R.string.add_messenger_popup_name_hint)
            // The contact-name shortcut is hidden when an account named after the contact already
            // exists on this package.
            if (contact.accounts.any { account ->
                        account.value!!.packageName == chosenPackage.packageName && account.value!!.accountName == contact.contactName}
            ) {
                contactNameSuggestionSection.visibility = View.GONE
            } else {
                contactNameSuggestionSection.visibility = View.VISIBLE
            }

            startSuggestionListProgressBar()

            // Reads the messenger's contacts here on the calling thread; only building and adding
            // the views runs in the background, so the progress bar covers this read alone.
            val suggestedContacts = MessengerContactListAcquirer
                    .acquireContacts(requireContext(), chosenPackage)
                    .sortedBy { it.name }.map {
                        MessengerContactListAcquirer.ContactWithAccounts(
                                it.name,
                                listOf(chosenPackage))
                    }

            fillSuggestionList(suggestedContacts, chosenPackage, 0)

            // Visibility depends on the raw list, before the worker drops contacts that already
            // exist as accounts.
            if (suggestedContacts.isNotEmpty()) {
                contactsSuggestionSection.visibility = View.VISIBLE
            } else {
                contactsSuggestionSection.visibility = View.GONE
            }
            stopSuggestionListProgressBar()

            okButton.isEnabled = nameEditText.text.isNotEmpty()
            accountNameClarification.text = requireContext().getString(chosenPackage.accountNameClarificationResId)
            accountNameClarification.visibility = View.VISIBLE

            // measure(0, 0) passes UNSPECIFIED specs, so measuredHeight is the field's natural
            // height, the target of the expand animation.
            nameEditText.measure(0, 0)
            val animator = ObjectAnimator.ofInt(nameEditText, ContactFullView.HeightProperty(), nameEditText.height, nameEditText.measuredHeight)
            animator.duration = (activity as MainActivity).regularAnimationDuration
            animator.start()
        } else {
            nameEditText.isEnabled = false
            okButton.isEnabled = false
            accountNameClarification.text = ""
            accountNameClarification.visibility = View.GONE
            nameEditSection.visibility = View.GONE
            contactNameSuggestionSection.visibility = View.GONE
            contactsSuggestionSection.visibility = View.GONE

            // Collapses the field to zero height over the same duration.
            val animator = ObjectAnimator.ofInt(nameEditText, ContactFullView.HeightProperty(), nameEditText.height, 0)
            animator.duration = (activity as MainActivity).regularAnimationDuration
            animator.start()
        }
    }
}
