/*
 * After boot, schedules a check that the notification listener has connected, and restarts the
 * app's core in the background. onReceive sets an alarm clock 20 seconds ahead that starts
 * RestartNotificationListenerService. It then uses a new thread to stop NotificationListener and
 * call Model.boot, trying up to three times. When the alarm fires, the service reads the shared
 * isNotificationListenerConnected flag. While that flag is false, it posts a high-importance
 * notification and opens MainActivity with the restart extra.
 */
package com.dratadex.soundless.core.receiver

import android.app.AlarmManager
import android.app.IntentService
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.support.v4.app.NotificationCompat
import com.dratadex.soundless.MainActivity
import com.dratadex.soundless.R
import com.dratadex.soundless.core.Model
import com.dratadex.soundless.core.service.NotificationListener
import java.util.concurrent.atomic.AtomicBoolean

class BootReceiver : BroadcastReceiver() {
    companion object {
        /**
         * Starts false, so the restart prompt appears when the alarm fires unless the flag has
         * been set to true by then.
         */
        var isNotificationListenerConnected = AtomicBoolean(false)

        /**
         * Put on both the alarm intent and the activity intent, so the receiving side can tell
         * that a listener restart was requested.
         */
        const val restartNotificationListenerExtra =
            "com.dratadex.soundless.RESTART_NOTIFICATION_LISTENER"

        /**
         * A fixed id, so a repeated notify replaces the earlier restart notification instead of
         * adding another.
         */
        const val NotificationListenerRestartNotificationId = 12345
        const val NotificationListenerRestartNotificationChannelId =
            "notification_listener_restart"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // Other broadcasts, or a null context or intent, are ignored.
        if (
            context != null
            &&
            intent != null
            &&
            intent.action == Intent.ACTION_BOOT_COMPLETED
        ) {
            val alarmManager: AlarmManager =
                context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            val alarmIntent = Intent(context, RestartNotificationListenerService::class.java)
            alarmIntent.putExtra(restartNotificationListenerExtra, true)
            // Uses request code 0 and no flags, so an existing matching PendingIntent for this
            // service is reused rather than duplicated.
            val pendingIntent: PendingIntent =
                PendingIntent.getService(context, 0, alarmIntent, 0)
            // An alarm clock fires at the exact time. Booting at time T starts the service at T +
            // 20000 ms. The same PendingIntent also serves as the alarm's show intent.
            alarmManager.setAlarmClock(
                AlarmManager.AlarmClockInfo(System.currentTimeMillis() + 20_000, pendingIntent),
                pendingIntent
            )

            // The work runs off the thread that called onReceive. The loop ends at the first
            // attempt where both calls succeed. Each failure prints its stack trace, and after a
            // third failure nothing more is tried.
            val thread = Thread(Runnable {
                for (i in 0 until 3) {
                    try {
                        context.stopService(
                            Intent(
                                context,
                                NotificationListener::class.java
                            )
                        )
                        // Runs in an attempt only after stopService in that attempt has returned
                        // without throwing.
                        Model.boot(context, true)
                        break
                    } catch (t: Throwable) {
                        t.printStackTrace()
                    }
                }
            })
            thread.start()
        }
    }

    class RestartNotificationListenerService : IntentService("com.dratadex.RestartNotificationListenerService") {
        override fun onHandleIntent(intent: Intent?) {
            // If the listener is already connected, the service does nothing.
            if (!BootReceiver.isNotificationListenerConnected.get()) {
                // Notification channels exist only from Android O; on older versions the builder's
                // channel id is not used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val name = NotificationListenerRestartNotificationChannelId
                    val descriptionText = NotificationListenerRestartNotificationChannelId
                    val importance = NotificationManager.IMPORTANCE_HIGH
                    val channel = NotificationChannel(
                        NotificationListenerRestartNotificationChannelId,
                        name,
                        importance
                    ).apply {
                        description = descriptionText
                    }
                    // Public visibility lets the notification's content show on the lock screen.
                    channel.lockscreenVisibility =
                        NotificationCompat.VISIBILITY_PUBLIC
                    // Register the channel with the system
                    val notificationManager: NotificationManager =
                        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.createNotificationChannel(channel)
                }

                val notificationBuilder =
                    NotificationCompat.Builder(
                        baseContext,
                        NotificationListenerRestartNotificationChannelId
                    )
                val openMainActivity = Intent(baseContext, MainActivity::class.java)
                openMainActivity.putExtra(restartNotificationListenerExtra, true)
                // A service has no task of its own to start the activity in.
                openMainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val builder = notificationBuilder.setContentTitle(baseContext.getString(R.string.restart_notification_listener_notification_title))
                    .setContentText(baseContext.getString(R.string.restart_notification_listener_notification_text))
                    .setSmallIcon(R.drawable.soundless)
                    .setContentIntent(
                        PendingIntent.getActivity(
                            baseContext,
                            0, openMainActivity, 0
                        )
                    )
                    .setSound(
                        Uri.parse("android.resource://" + baseContext.packageName + "/" + R.raw.androidmode)
                    )
                    .setLights(Color.BLUE, 500, 500)

                val notificationManager =
                    baseContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.notify(
                    NotificationListenerRestartNotificationId,
                    builder.build()
                )
                // Opens MainActivity directly, in addition to the notification that opens it when
                // tapped.
                baseContext.startActivity(openMainActivity)
            }
        }
    }
}
