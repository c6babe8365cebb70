/*
 * Keeps a self-rescheduling check running on the main thread for as long as the service lives.
 * onCreate starts it, each run re-posts itself one interval later, and onDestroy removes it.
 */
package com.dratadex.soundless.core.service

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.service.notification.NotificationListenerService
import com.dratadex.soundless.core.receiver.BootReceiver

/**
 * While it runs, checks every CHECK_INTERVAL_MILLIS that the notification listener is connected
 * and asks the system to rebind it when it is not.
 */
class PeriodicCheckingService : Service() {
    private val handler = Handler(Looper.getMainLooper())

    private val check = object : Runnable {
        override fun run() {
            // requestRebind exists only from API 24.
            if (!BootReceiver.isNotificationListenerConnected.get() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                NotificationListenerService.requestRebind(ComponentName(this@PeriodicCheckingService, NotificationListener::class.java))
            }
            // Rescheduled whether or not a rebind was requested, so the check repeats every minute
            // until onDestroy.
            handler.postDelayed(this, CHECK_INTERVAL_MILLIS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Posted from onCreate, which runs once per service instance, so repeated start requests
        // never add a second chain.
        handler.post(check)
    }

    override fun onDestroy() {
        // Removing the pending callback ends the chain; without it the handler would keep running
        // the check after the service is gone.
        handler.removeCallbacks(check)
        super.onDestroy()
    }

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHECK_INTERVAL_MILLIS = 60_000L
    }
}
