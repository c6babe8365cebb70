/*
 * Shows a popup asking the user to re-enable the notification listener, and closes it when the
 * user taps the button or when BootReceiver reports that the listener is connected. onResume
 * starts a background thread that checks that shared flag every 25 ms. Clearing
 * doCheckForListenerService, which onPause and the button both do, makes the thread leave its
 * loop. Both exit paths call MainActivity.closePopupView and then endListener, so endListener must
 * be assigned before the fragment is shown.
 */
package com.dratadex.soundless.fragment

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import com.dratadex.soundless.MainActivity
import com.dratadex.soundless.R
import com.dratadex.soundless.core.receiver.BootReceiver
import java.util.concurrent.atomic.AtomicBoolean

class RestartNotificationListenerFragment : Fragment() {
    /**
     * Whoever shows the fragment must set this; calling it while unset throws
     * UninitializedPropertyAccessException.
     */
    lateinit var endListener: () -> Unit
    private var doCheckForListenerService = AtomicBoolean(true)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val restartNotificationListenerLayout = FrameLayout(activity)
        inflater.inflate(R.layout.restart_notification_listener_layout, restartNotificationListenerLayout, true)

        // An empty listener makes the backdrop clickable, so taps on it are consumed and never
        // reach the views beneath.
        restartNotificationListenerLayout.findViewById<View>(R.id.restart_notification_service_background)
            .setOnClickListener { }

        restartNotificationListenerLayout.findViewById<Button>(R.id.restart_notification_listener_restart_button)
            .setOnClickListener {
                val intentNotificationSettings = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                startActivity(intentNotificationSettings)
                val fragmentManager = (activity as MainActivity).supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                fragmentTransaction.remove(this)
                fragmentTransaction.commit()
                // Ends the polling loop started in onResume.
                doCheckForListenerService.set(false)
                (activity as MainActivity).closePopupView()
                endListener()
            }

        return restartNotificationListenerLayout
    }

    override fun onPause() {
        doCheckForListenerService.set(false)
        super.onPause()
    }

    override fun onResume() {
        doCheckForListenerService.set(true)

        // Polls off the UI thread. The loop ends when the fragment pauses or when the listener
        // connects, and only the connected case closes the popup.
        Thread {
            while (doCheckForListenerService.get() && !BootReceiver.isNotificationListenerConnected.get()) {
                Thread.sleep(25)
            }
            if (BootReceiver.isNotificationListenerConnected.get()) {
                requireActivity().runOnUiThread {
                    (activity as MainActivity).closePopupView()
                    endListener()
                }
            }
        }.start()
        super.onResume()
    }
}
