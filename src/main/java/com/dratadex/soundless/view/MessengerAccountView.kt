/*
 * Shows one messenger account of a contact as a colored card whose name can be edited in place.
 * Setup inflates the layout and wires the buttons. focusOnEditing swaps the label for a text field
 * and raises the keyboard. The check button or the keyboard action then sends the typed name to
 * the MainActivity's view model, or sends a removal when the field is empty. An observer, held
 * only while the view is attached, keeps the label in step with the LiveData, and the context must
 * be a MainActivity.
 */
package com.dratadex.soundless.view

import android.app.Activity
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.Observer
import android.content.Context
import android.graphics.PorterDuff
import android.support.v4.content.ContextCompat
import android.support.v7.widget.CardView
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import com.dratadex.soundless.MainActivity
import com.dratadex.soundless.R
import com.dratadex.soundless.core.representation.ContactRepresentation
import com.dratadex.soundless.core.representation.MessengerAccountRepresentation
import com.dratadex.soundless.core.resolver.MessengerPackage
import com.dratadex.soundless.database.entity.MessengerAccount

class MessengerAccountView(context: Context,
                           val messengerPackage: MessengerPackage,
                           val messengerAccount: LiveData<MessengerAccountRepresentation>,
                           val contact: ContactRepresentation) : FrameLayout(context) {

    /**
     * Kotlin runs initializers in source order, so init() runs before messengerAccountObserver is
     * assigned and must not use it.
     */
    init {
        init()
    }

    private lateinit var nameView : TextView

    private lateinit var nameEditText : EditText

    private lateinit var editOkButton : Button

    private lateinit var removeButton : Button

    private lateinit var cardView : CardView

    /**
     * Copies the account name to the label on each change and requires a non-null value.
     */
    private val messengerAccountObserver : Observer<MessengerAccountRepresentation?> = object :
            Observer<MessengerAccountRepresentation?> {

        override fun onChanged(account: MessengerAccountRepresentation?) {
            nameView.text = account!!.accountName
        }
    }

    /**
     * Looks up the children after inflating into this view, then colors them from the messenger
     * package: the card takes the package's text color, and the label, field and both icons take
     * its back color.
     */
    private fun init() {

        View.inflate(context, R.layout.messenger_account_layout, this)

        nameView = findViewById(R.id.messenger_account_name_view)
        removeButton = findViewById(R.id.messenger_account_remove_button)
        editOkButton = findViewById(R.id.messenger_account_edit_ok_button)
        cardView = findViewById(R.id.messenger_account_background_view)

        val textColor = ContextCompat.getColor(context, messengerPackage.textColorResId)
        val backColor = ContextCompat.getColor(context, messengerPackage.backColorResId)

        nameEditText = findViewById(R.id.messenger_account_name_edit)

        cardView.setCardBackgroundColor(textColor)
        nameView.setTextColor(backColor)
        // Fills the label at once because the observer is only added on attach, so the LiveData
        // must already hold a value here.
        nameView.text = messengerAccount.value!!.accountName
        // Tapping the label enters edit mode prefilled with the label's current text.
        nameView.setOnClickListener {
            focusOnEditing(null)
        }

        nameEditText.setTextColor(backColor)

        // mutate() gives this button its own drawable state, so the color filter does not tint
        // other users of the same drawable.
        val removeDrawable = context.getDrawable(R.drawable.clear).mutate()
        removeDrawable.setColorFilter(backColor, PorterDuff.Mode.SRC_ATOP)
        removeButton.setBackground(removeDrawable)
        removeButton.setOnClickListener {
            (context as MainActivity).viewModel.requestMessengerAccountRemove(messengerAccount.value!!.id)
        }

        val editOkDrawable = context.getDrawable(R.drawable.check).mutate()
        editOkDrawable.setColorFilter(backColor, PorterDuff.Mode.SRC_ATOP)
        editOkButton.setBackground(editOkDrawable)
        // Builds a replacement entity that keeps the package, contact and id but takes the typed
        // name, with both flags set to true.
        editOkButton.setOnClickListener {
            val editedAccount = MessengerAccount(messengerAccount.value!!.packageName,
                    nameEditText.text.toString(),
                    messengerAccount.value!!.contactId,
                    true,
                    true)
            editedAccount.id = messengerAccount.value!!.id
            // An empty name removes the account instead of saving it, and this branch leaves the
            // views in edit mode.
            if (nameEditText.text.isEmpty()) {
                (context as MainActivity).viewModel.requestMessengerAccountRemove(messengerAccount.value!!.id)
                (context as MainActivity).hideKeyboard()
                (context as MainActivity).showAddContactButton()


            } else {
                (context as MainActivity).viewModel.requestMessengerAccountEdit(editedAccount)
                (context as MainActivity).hideKeyboard()
                (context as MainActivity).showAddContactButton()
                // Returns to display mode, reversing the visibility changes made by
                // focusOnEditing.
                nameView.text = nameEditText.text.toString()
                nameEditText.visibility = GONE
                nameView.visibility = VISIBLE
                editOkButton.visibility = GONE
                removeButton.visibility = VISIBLE
            }
        }
    }

    /**
     * Switches to edit mode. A non-null initialName prefills the field, and null falls back to the
     * label, so focusOnEditing(null) on a label showing "abc" prefills "abc".
     */
    fun focusOnEditing(initialName : String?) {
        nameView.visibility = GONE
        nameEditText.visibility = View.VISIBLE
        editOkButton.visibility = View.VISIBLE
        removeButton.visibility = View.GONE
        nameEditText.setText(initialName ?: nameView.text)
        nameEditText.requestFocus()

        val inputManager: InputMethodManager =
                context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // SHOW_IMPLICIT asks for the keyboard as an implicit request rather than a forced one.
        inputManager.showSoftInput(nameEditText, InputMethodManager.SHOW_IMPLICIT)

        (context as MainActivity).hideAddContactButton()

        // Each call replaces the previous listener. It repeats the check button's logic, but sends
        // the request on a new thread and posts the UI work back with runOnUiThread.
        nameEditText.setOnEditorActionListener(object : TextView.OnEditorActionListener {

            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                val editedAccount = MessengerAccount(messengerAccount.value!!.packageName,
                        nameEditText.text.toString(),
                        messengerAccount.value!!.contactId,
                        true,
                        true)
                editedAccount.id = messengerAccount.value!!.id
                if (nameEditText.text.isEmpty()) {
                    Thread(Runnable {
                        (context as MainActivity).viewModel.requestMessengerAccountRemove(messengerAccount.value!!.id)
                        (context as Activity).runOnUiThread {
                            (context as MainActivity).showAddContactButton()
                        }
                    }).start()

                } else {
                    Thread(Runnable {
                        (context as MainActivity).viewModel.requestMessengerAccountEdit(editedAccount)
                        (context as Activity).runOnUiThread {
                            (context as MainActivity).showAddContactButton()
                            // These view changes sit inside runOnUiThread because views may only
                            // be touched on the main thread.
                            nameView.text = nameEditText.text.toString()
                            nameEditText.visibility = GONE
                            nameView.visibility = VISIBLE
                            editOkButton.visibility = GONE
                            removeButton.visibility = VISIBLE
                        }
                    }).start()
                }
                // Returning false reports the action as unhandled, so the editor's default
                // handling still runs.
                return false
            }
        })
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Follow the account while the view is attached, so a changed name is shown.
        messengerAccount.observeForever(messengerAccountObserver)
    }

    /**
     * Pairs with observeForever: the observer is removed before detaching finishes, since LiveData
     * would otherwise keep it and this view referenced.
     */
    override fun onDetachedFromWindow() {
        messengerAccount.removeObserver (messengerAccountObserver)
        super.onDetachedFromWindow()
    }

}
