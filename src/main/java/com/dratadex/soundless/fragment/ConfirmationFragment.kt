/*
 * Shows a confirm/cancel popup whose text and confirm action come from two properties the caller
 * sets. Confirm runs the caller's callback, while cancel and background taps close the popup
 * through MainActivity.
 */
package com.dratadex.soundless.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.dratadex.soundless.MainActivity
import com.dratadex.soundless.R

class ConfirmationFragment : Fragment() {
    /**
     * Both lateinit properties must be assigned before onCreateView runs. Otherwise, reading
     * message or clicking confirm throws UninitializedPropertyAccessException. Confirm does not
     * close the popup by itself.
     */
    lateinit var confirmListener: () -> Unit
    lateinit var message: String

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val confirmationMessageView = FrameLayout(activity)
        // Inflating with attachToRoot true places the layout inside the new FrameLayout, which is
        // what gets returned.
        inflater.inflate(R.layout.confirmation_layout, confirmationMessageView, true)

        confirmationMessageView.findViewById<Button>(R.id.confirmation_confirm_button)
                .setOnClickListener { confirmListener() }

        confirmationMessageView.findViewById<TextView>(R.id.confirmation_message_view)
                .text = message

        confirmationMessageView.findViewById<View>(R.id.confirmation_background).setOnClickListener {
            (activity as MainActivity).closePopupView()
        }
        confirmationMessageView.findViewById<View>(R.id.confirmation_cancel_button).setOnClickListener {
            (activity as MainActivity).closePopupView()
        }

        return confirmationMessageView
    }
}
