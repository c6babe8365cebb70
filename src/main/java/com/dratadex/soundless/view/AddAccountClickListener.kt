/*
 * Handles a tap on an account's add button inside a contact card. It greys out the button's text,
 * card background and icon, and replaces the card's click handler with one that only shows the
 * demo limit message. It then asks the card view to open the add-account flow for the account's
 * messenger package. Outside the full version, the card view is then told to disable the button.
 */
package com.dratadex.soundless.view

import android.graphics.PorterDuff
import android.support.v4.content.ContextCompat
import android.support.v7.widget.CardView
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.dratadex.soundless.MainActivity
import com.dratadex.soundless.R

/**
 * Takes the card view, whose context must be a MainActivity for the casts below, and the three
 * widgets that make up the add button.
 */
internal class AddAccountClickListener (private val view: ContactFullView,
    private val addTextView: TextView,
    private val addButtonBackgroundView:CardView,
    private val addButton:FrameLayout,
    private val accountView: MessengerAccountView):View.OnClickListener {
    override fun onClick(it: View?) {
        // The button is styled as disabled in every version, before any version check.
        addTextView.setTextColor(ContextCompat.getColor(view.context, R.color.textColorSecondary))
        addButtonBackgroundView.setCardBackgroundColor(ContextCompat.getColor(view.context, R.color.colorDisabled))
        // SRC_ATOP tints only the drawable's drawn pixels, so the icon keeps its shape.
        addButton.background.setColorFilter(ContextCompat.getColor(view.context, R.color.textColorSecondary), PorterDuff.Mode.SRC_ATOP)
        // Any earlier add handler is replaced; taps now only explain the demo account limit.
        addButtonBackgroundView.setOnClickListener {
            (view.context as MainActivity).runDemoVersionLimitationDescription(R.string.demo_version_limitation_messenger_account_count_description)
        }
        // The package comes from accountView; everything else about adding is left to the card
        // view.
        view.runAddMessengerAccountView(this.accountView.messengerPackage)
        // Checked after runAddMessengerAccountView, so outside the full version the disabled state
        // is applied last.
        if (!(view.context as MainActivity).isVersionFull) {
            view.setAddMessengerAccountButtonDisabled()
        }
    }
}
