/*
 * Builds a troubleshooting popup whose sections send the user elsewhere: to this app's
 * notification settings, to the notification listener settings, to a vendor autostart screen
 * through AutoStartPermissionHelper, or to an email chooser for bug reports. Tapping the backdrop
 * goes back through the activity. The autostart section keeps its layout visibility unless the
 * helper reports that this device needs autostart permission.
 */
package com.dratadex.soundless.fragment

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.judemanutd.autostarter.AutoStartPermissionHelper
import com.dratadex.soundless.MainActivity
import com.dratadex.soundless.R

class TroubleshootingFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.troubleshooting_layout, container, false)

        // Tapping outside the content dismisses the popup the same way the back key does.
        view.findViewById<View>(R.id.troubleshooting_background).setOnClickListener {
            requireActivity().onBackPressed()
        }

        view.findViewById<View>(R.id.troubleshooting_messenger_notifications_sections)
            .setOnClickListener {
                val intent = Intent()
                intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS

                // Both extras carry the package name: "app_package" is read by older Android
                // releases, EXTRA_APP_PACKAGE by newer ones.
                intent.putExtra("app_package", requireContext().packageName)
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, requireContext().packageName)

                startActivity(intent)
            }

        // The section is made visible and given a click handler only when the helper says this
        // device needs the permission.
        if (AutoStartPermissionHelper.getInstance().isAutoStartPermissionRequired(requireContext())) {
            view.findViewById<View>(R.id.troubleshooting_autostart_section).apply {
                visibility = View.VISIBLE
                this.setOnClickListener {
                    AutoStartPermissionHelper.getInstance()
                        .getAutoStartPermission(requireContext(), -1)
                }
            }
        }

        view.findViewById<View>(R.id.troubleshooting_notification_listener_section).setOnClickListener {
            val intentNotificationSettings = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
            // Closes the popup as soon as the settings screen is launched.
            startActivity(intentNotificationSettings)
            (activity as MainActivity).closePopupView()
        }

        view.findViewById<View>(R.id.troubleshooting_report_bug_section).apply {
            setOnClickListener {
                // The message/rfc822 type limits the chooser to apps that handle email messages,
                // and the recipient and subject are filled in ahead of time.
                val emailIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "message/rfc822"
                    putExtra(Intent.EXTRA_EMAIL, arrayOf("bugs@app-support.example"))
                    putExtra(Intent.EXTRA_SUBJECT, "Important alwaysRingingContacts bug")
                }
                startActivity(Intent.createChooser(emailIntent, getString(R.string.sendEmail)))
            }
        }

        return view
    }
}
