/*
 * Shows a messenger notification warning that only its "got it" button can dismiss, by running
 * closeListener; background taps are consumed without any action.
 */
package com.dratadex.soundless.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import com.dratadex.soundless.R

class MessengerNotificationWarningFragment : Fragment() {

    /**
     * Defaults to a no-op. The caller assigns it so the button can close the popup.
     */
    var closeListener: () -> Unit = {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val messengerNotificationWarningLayout = FrameLayout(activity)
        inflater.inflate(R.layout.messenger_notification_warning_layout, messengerNotificationWarningLayout, true)

        // The empty listener consumes background taps, so the warning stays open until the button
        // is pressed.
        messengerNotificationWarningLayout.findViewById<View>(R.id.messenger_notification_warning_background).setOnClickListener {}
        messengerNotificationWarningLayout.findViewById<Button>(R.id.messenger_notification_warning_got_it_button).setOnClickListener { closeListener() }

        return messengerNotificationWarningLayout
    }
}
