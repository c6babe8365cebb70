/*
 * Reacts to ring volume changes and to boot. When the ring volume drops to zero, it starts
 * ShowAlwaysRingingContactsService. That service reads all contacts from the Room database and
 * shows a toast naming those with isAlwaysRingtonePlayed set. On boot, the receiver registers
 * SettingsContentObserver on system settings, and the observer records the ring volume whenever a
 * setting changes.
 */
package com.dratadex.soundless.core.receiver

import android.app.IntentService
import android.arch.persistence.room.Room
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import com.dratadex.soundless.MainActivity
import com.dratadex.soundless.R
import com.dratadex.soundless.database.AppDatabase

class EventReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Both values are asserted non-null, so a null intent or context throws
        // NullPointerException.
        intent!!
        context!!
        // The -1 default never equals STREAM_RING, so a broadcast without the stream extra is
        // ignored.
        if (
            intent.action == "android.media.VOLUME_CHANGED_ACTION"
            &&
            intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE_ALIAS", -1)
            ==
            AudioManager.STREAM_RING
        ) {
            Thread.sleep(200)

            val audioManager =
                context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val ringtoneValue = audioManager.getStreamVolume(AudioManager.STREAM_RING)

            // Only exactly zero counts; lowering the volume to any other level shows nothing.
            if (ringtoneValue == 0) {
                val notifyService =
                    Intent(context, ShowAlwaysRingingContactsService::class.java)
                context.startService(notifyService)
            }
        } else if (
            intent.action == Intent.ACTION_BOOT_COMPLETED
        ) {
            // The observer is registered on the application context with descendants included, so
            // a change to any URI under Settings.System reaches it. Handler() binds onChange to
            // the looper of the thread running onReceive.
            context.applicationContext.contentResolver.registerContentObserver(
                Settings.System.CONTENT_URI, true,
                SettingsContentObserver(
                    context.applicationContext,
                    Handler()
                )
            )
        }
    }

    class ShowAlwaysRingingContactsService :
        IntentService("show_always_ringing_contacts_service") {

        companion object {
            /**
             * Held in the companion so a later run can cancel the toast still on screen from an
             * earlier one.
             */
            var toast: Toast? = null
        }

        override fun onHandleIntent(intent: Intent?) {
            val context = applicationContext

            // Each run opens its own database and closes it right after reading. onHandleIntent
            // runs on a worker thread, so this query is off the main thread.
            val appDatabase =
                Room.databaseBuilder(
                    context,
                    AppDatabase::class.java, MainActivity.DATABASE_NAME
                )
                    .build()

            val allContacts = appDatabase.contactDao().getAllContacts()
            appDatabase.close()
            val alwaysRingingContacts =
                allContacts.filter { it.isAlwaysRingtonePlayed }.toMutableList()

            if (alwaysRingingContacts.isNotEmpty()) {
                val message = StringBuilder()
                // A single contact gets the singular format string, and two or more get the plural
                // one.
                val messageStringFormat =
                    if (alwaysRingingContacts.size == 1) context.getString(R.string.this_contact_always_ring)
                    else context.getString(R.string.these_contacts_always_ring)
                val separator = context.getString(R.string.these_contacts_always_ring_separator)
                // Example: Ann and Bob with separator ", " build "Ann, Bob, ", and removeSuffix
                // turns that into "Ann, Bob".
                for (element in alwaysRingingContacts) {
                    message.append(element.name).append(separator)
                }
                val messageResult = String.format(
                    messageStringFormat,
                    message.removeSuffix(separator)
                )

                // Toasts must be shown from a looper thread, so the toast is posted to the main
                // looper from this worker thread.
                Handler(Looper.getMainLooper()).post {
                    toast?.cancel()
                    toast = Toast.makeText(applicationContext, messageResult, Toast.LENGTH_LONG)
                    toast?.show()
                }
            }
        }
    }

    class SettingsContentObserver(context: Context, handler: Handler) :
        ContentObserver(handler) {
        private var audioManager =
            context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        /**
         * Holds the ring volume read when the observer is created, until the first change.
         */
        private var oldVolume = audioManager
            .getStreamVolume(AudioManager.STREAM_RING)

        override fun deliverSelfNotifications() = false

        /**
         * Runs for every change under Settings.System, not only volume changes, and each time
         * stores the current ring volume in oldVolume.
         */
        override fun onChange(selfChange: Boolean) {
            val newVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING)
            oldVolume = newVolume
        }
    }
}
