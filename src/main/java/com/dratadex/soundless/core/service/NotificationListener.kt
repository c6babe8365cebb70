/*
 * Turns posted and removed notifications from other apps into message or call events, using a
 * resolver chosen by the sender's package, and decides for each event whether to sound an alert
 * for a matching contact even when the device is silenced. Each event is handled on a new thread.
 * It looks up contacts in the Room database, then moves a shared idle, message or call state held
 * in an AtomicInteger. Moving out of idle snapshots the ring volume, alarm volume and ringer mode,
 * raises a volume, may play a ringtone on the alarm stream, and later restores the snapshot. The
 * players, the snapshot and the state live in the companion object, so the nested IntentService
 * can stop the call ringtone from the notification it posts.
 */
package com.dratadex.soundless.core.service

import android.app.IntentService
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.arch.persistence.room.Room
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.support.v4.app.NotificationCompat
import android.util.Log
import android.widget.Toast

import com.dratadex.soundless.MainActivity
import com.dratadex.soundless.R
import com.dratadex.soundless.core.ContactCategory
import com.dratadex.soundless.core.MessageCallEvent
import com.dratadex.soundless.core.Model
import com.dratadex.soundless.core.receiver.BootReceiver
import com.dratadex.soundless.core.resolver.MessageCallEventResolver
import com.dratadex.soundless.database.AppDatabase
import com.dratadex.soundless.database.entity.AppSetting

import java.util.concurrent.atomic.AtomicInteger

/**
 * As a NotificationListenerService, it is driven from outside through onListenerConnected,
 * onNotificationPosted and onNotificationRemoved; everything else is reached from those.
 */
class NotificationListener : NotificationListenerService() {
    /**
     * Holds the contacts and app settings. It is read by handleEvent's worker thread and by the
     * settings getters, and is assigned only in onListenerConnected.
     */
    lateinit var database: AppDatabase

    /**
     * Clears the shared connected flag when the service is created; only onListenerConnected sets
     * it back to true.
     */
    override fun onCreate() {
        BootReceiver.isNotificationListenerConnected.set(false)
        super.onCreate()
    }

    override fun onListenerConnected() {
        // The database is built only here, on the first connection; a reconnection keeps it.
        // Anything that reads it before the listener connects fails, as the property is lateinit.
        if (!::database.isInitialized) database = Room
            .databaseBuilder(baseContext, AppDatabase::class.java, MainActivity.DATABASE_NAME)
            .build()

        // Marks the listener as connected and cancels the notification posted under BootReceiver's
        // restart id.
        BootReceiver.isNotificationListenerConnected.set(true)

        val manager = baseContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(BootReceiver.NotificationListenerRestartNotificationId)

        // Posted through a Handler on the main looper, so the toast is shown from the UI thread.
        Handler(baseContext.mainLooper).post {
            val toast = Toast.makeText(baseContext, R.string.notification_listener_started, Toast.LENGTH_LONG)
            toast.show()
        }

        // Replays the notifications already showing, so a call or message posted before the
        // listener connected is still handled.
        checkExistingNotifications()

        super.onListenerConnected()
    }

    private fun checkExistingNotifications() {
        activeNotifications.forEach {
            processPostedNotification(it)
        }
    }

    /**
     * Writes the companion snapshot that restoreDeviceSoundState reads. It is called only when the
     * state leaves idle, so a message that turns into a call keeps the first snapshot.
     */
    private fun saveDeviceSoundState() {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        deviceSoundStateBeforeCall = DeviceSoundState(
            audioManager.getStreamVolume(AudioManager.STREAM_RING),
            audioManager.getStreamVolume(AudioManager.STREAM_ALARM),
            audioManager.ringerMode
        )
    }

    /**
     * If the ring stream is above zero, it is set to the configured volume and false is returned.
     * Otherwise the alarm stream is set and true is returned. Callers start their own player only
     * on true. Example: ring at 3 with a setting of 7 sets ring to 7, returns false and starts no
     * player.
     */
    private fun setupSoundStateForRingtone(): Boolean {
        var startPlayingByStreamAlarm = false
        val ringVolume = getRingVolume()
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (audioManager.getStreamVolume(AudioManager.STREAM_RING) > 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_RING, ringVolume, 0)
        } else {
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, ringVolume, 0)
            startPlayingByStreamAlarm = true
        }

        return startPlayingByStreamAlarm
    }

    /**
     * On API 24 and later, asks the system to bind this listener again; on older versions nothing
     * here rebinds it.
     */
    override fun onListenerDisconnected() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            requestRebind(ComponentName(this, javaClass))
        }

        super.onListenerDisconnected()
    }

    /**
     * Only call events reach the body. A finished or declined call cancels the notification; a
     * started or answered call posts it with matching text. It shares CALL_NOTIFICATION_ID with
     * showRingtoneNotification, so either replaces the other.
     */
    private fun setupCallNotification(eventType: MessageCallEvent.Type) {
        if (eventType == MessageCallEvent.Type.Unknown || eventType == MessageCallEvent.Type.Message) {
            return
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (arrayOf(MessageCallEvent.Type.CallFinished, MessageCallEvent.Type.CallDeclined).contains(eventType)) {
            notificationManager.cancel(CALL_NOTIFICATION_ID)
        } else {
            val channelId = "important_contacts_notifications"
            // Channels exist only from API 26. Creating a channel with an id that already exists
            // updates it instead of adding a second one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(channelId, "Call notifications", NotificationManager.IMPORTANCE_HIGH)
                channel.description = "Channel to represent that app detected a call"
                channel.enableLights(true)
                channel.lightColor = Color.RED
                notificationManager.createNotificationChannel(channel)
            }

            // Build the notification
            val notification = NotificationCompat.Builder(this, channelId)
            notification.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.soundless)
                .setContentTitle(baseContext.getString(R.string.app_name))
                .setContentText(
                    if (eventType == MessageCallEvent.Type.CallStarted) {
                        baseContext.getString(R.string.notificationTextCallStarted)
                    } else {
                        baseContext.getString(R.string.notificationTextCallAnswered)
                    }
                )

            notificationManager.notify(CALL_NOTIFICATION_ID, notification.build())
        }
    }

    /**
     * Shows the stop notification first, then loops the default ringtone on the alarm stream,
     * which was raised because the ring stream was at zero. Any exception during setup switches to
     * the bundled backup sound.
     */
    private fun startPlayingCallRingtone() {
        showRingtoneNotification(baseContext)

        val ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        // Reuses the current call player when one exists, stopping it first if it is playing and
        // resetting it so that it takes a new data source.
        var mediaPlayer = callPlayer ?: MediaPlayer()

        if (mediaPlayer.isPlaying) {
            mediaPlayer.stop()
        }
        mediaPlayer.reset()

        try {
            // An error while playing switches to the backup sound. Returning true marks the error
            // as handled, so MediaPlayer does not go on to its completion callback.
            mediaPlayer.setOnErrorListener { _, _, _ ->
                mediaPlayer = startPlayingCallBackupRingtone()
                true
            }

            mediaPlayer.setDataSource(applicationContext, ringtoneUri)
            mediaPlayer.isLooping = true

            // The legacy alarm stream type sends playback through the stream whose volume
            // setupSoundStateForRingtone raised.
            val ringtoneAttributes = AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_ALARM).build()
            mediaPlayer.setAudioAttributes(ringtoneAttributes)
            mediaPlayer.prepare()

            // Stored before start, so stopPlayingCallRingtone can reach it and the backup path
            // stops this player before replacing it.
            callPlayer = mediaPlayer
            mediaPlayer.start()
        } catch (ex: Throwable) {
            callPlayer = startPlayingCallBackupRingtone()
        }
    }

    /**
     * Loops the bundled rush sound on the alarm stream after stopping whatever callPlayer held,
     * sets callPlayer itself and returns the new player. The raw resource is opened through a file
     * descriptor, and if that throws, through an android.resource URI built from the package name
     * and resource id.
     */
    private fun startPlayingCallBackupRingtone(): MediaPlayer {
        val mediaPlayer = MediaPlayer()

        callPlayer?.stop()

        if (mediaPlayer.isPlaying) {
            mediaPlayer.stop()
        }

        // An error in the backup stops the call ringtone completely, so the fallback chain ends
        // here instead of retrying.
        mediaPlayer.setOnErrorListener { _, _, _ ->
            stopPlayingCallRingtone(baseContext)
            false
        }

        try {
            val afd = baseContext.resources.openRawResourceFd(R.raw.rush)
            mediaPlayer.setDataSource(afd.fileDescriptor, afd.startOffset, afd.declaredLength)
            // The descriptor is closed once setDataSource has taken it.
            afd.close()
        } catch (ex: Exception) {
            val fileUri = "android.resource://" + baseContext.packageName + "/" + R.raw.rush
            mediaPlayer.setDataSource(applicationContext, Uri.parse(fileUri))
        }

        mediaPlayer.isLooping = true
        val ringtoneAttributes = AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_ALARM).build()
        mediaPlayer.setAudioAttributes(ringtoneAttributes)
        mediaPlayer.prepare()

        callPlayer = mediaPlayer
        mediaPlayer.start()

        return mediaPlayer
    }

    /**
     * Plays the default notification sound once on the alarm stream and falls back to the bundled
     * message sound. A watcher thread then stops playback and returns to idle.
     */
    private fun startPlayingMessageRingtone() {
        val ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        var mediaPlayer = callPlayer ?: MediaPlayer()

        if (mediaPlayer.isPlaying) {
            mediaPlayer.stop()
        }

        try {
            mediaPlayer.setOnErrorListener { _, _, _ ->
                mediaPlayer = startPlayingMessageBackupRingtone()
                true
            }

            mediaPlayer.setDataSource(applicationContext, ringtoneUri)
            mediaPlayer.isLooping = false

            val ringtoneAttributes = AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_ALARM).build()
            mediaPlayer.setAudioAttributes(ringtoneAttributes)
            mediaPlayer.prepare()

            mediaPlayer.start()
            messagePlayer = mediaPlayer
        } catch (ex: Throwable) {
            mediaPlayer = startPlayingMessageBackupRingtone()
        }


        // Polls every 100 ms while the player is playing, for at most 10000 ms from this point.
        // Example: a 3 s sound ends the loop after about 30 polls, while a longer sound is cut off
        // at 10 s.
        Thread {
            val maxDurationMillis: Long = 10000
            val beginTime = System.currentTimeMillis()
            var currentTime = beginTime
            val sleepInterval = 100L
            while (mediaPlayer.isPlaying && currentTime < beginTime + maxDurationMillis) {
                Thread.sleep(sleepInterval)
                currentTime = System.currentTimeMillis()
            }

            mediaPlayer.stop()

            // Restores only if the state is still message. If a call started in the meantime, the
            // state is call and the call path handles the restore.
            if (currentMessageCallState.get() == STATE_MESSAGE) {
                restoreDeviceSoundState(baseContext)
                currentMessageCallState.set(STATE_IDLE)
            }
        }.start()
    }

    /**
     * Builds a new player for the bundled message sound from an android.resource URI. Unlike the
     * call backup, it does not set messagePlayer; only the caller holds the returned player.
     */
    private fun startPlayingMessageBackupRingtone(): MediaPlayer {
        val mediaPlayer = MediaPlayer()

        val fileUri = "android.resource://" + baseContext.packageName + "/" + R.raw.message
        mediaPlayer.setDataSource(applicationContext, Uri.parse(fileUri))
        mediaPlayer.isLooping = false
        val ringtoneAttributes = AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_ALARM).build()
        mediaPlayer.setAudioAttributes(ringtoneAttributes)
        mediaPlayer.prepare()
        mediaPlayer.start()

        return mediaPlayer
    }

    /**
     * Called when a call interrupts a message: stops the stored message player and drops the
     * reference.
     */
    private fun stopPlayingMessageRingtone() {
        messagePlayer?.stop()
        messagePlayer = null
    }

    /**
     * Reads the stored ringtone volume and defaults to the ring stream's maximum. The stored
     * string is parsed with toInt, so a value that is not a number throws.
     */
    private fun getRingVolume(): Int {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        return AppSetting.getSettingValue(database.appSettingsDao(), AppSetting.RINGTONE_VOLUME, audioManager.getStreamMaxVolume(AudioManager.STREAM_RING).toString()).toInt()
    }

    /**
     * getAndSet makes the move to call a single atomic step, and a repeated start while already in
     * a call does nothing. From idle it takes a snapshot; from message it keeps the message's
     * snapshot and stops the message sound. It then raises the volume, and plays its own ringtone
     * only if the ring stream was at zero.
     */
    private fun onCallStarted() {
        val previousState = currentMessageCallState.getAndSet(STATE_CALL)

        if (previousState != STATE_CALL) {
            if (previousState == STATE_IDLE) {
                saveDeviceSoundState()
            } else if (previousState == STATE_MESSAGE) {
                stopPlayingMessageRingtone()
            }

            if (setupSoundStateForRingtone()) {
                startPlayingCallRingtone()
            }
        }
    }

    /**
     * Goes idle at once. The delayed restore is skipped if a message or call has left idle within
     * that second, so the new event keeps the snapshot it relies on.
     */
    private fun onCallDeclined() {
        stopPlayingCallRingtone(baseContext)
        currentMessageCallState.set(STATE_IDLE)

        // Wait 1s to return volume to previous state.
        Thread {
            Thread.sleep(1000)
            if (currentMessageCallState.get() == STATE_IDLE) {
                restoreDeviceSoundState(baseContext)
            }
        }.start()

    }

    /**
     * Stops the app's ringtone but stays in the call state. While in that state, onMessageReceived
     * ignores messages, and the snapshot is kept for the finish or decline that follows.
     */
    private fun onCallAnswered() {
        stopPlayingCallRingtone(baseContext)
        currentMessageCallState.set(STATE_CALL)
    }

    /**
     * Same steps as a declined call: stop the ringtone, go idle, then restore after one second
     * unless another event has started.
     */
    private fun onCallFinished() {
        stopPlayingCallRingtone(baseContext)
        currentMessageCallState.set(STATE_IDLE)

        // Wait 1s to return volume to previous state.
        Thread {
            Thread.sleep(1000)
            if (currentMessageCallState.get() == STATE_IDLE) {
                restoreDeviceSoundState(baseContext)
            }
        }.start()
    }

    /**
     * compareAndSet lets a message start only from idle, so it is ignored during a call or another
     * message. When the ring stream was audible, no player starts, but the state stays message for
     * 10 s before the restore. During that window, further messages are ignored.
     */
    private fun onMessageReceived() {
        if (currentMessageCallState.compareAndSet(STATE_IDLE, STATE_MESSAGE)) {
            saveDeviceSoundState()

            if (setupSoundStateForRingtone()) {
                startPlayingMessageRingtone()
            } else {
                Thread {
                    val maxDurationMillis: Long = 10000
                    Thread.sleep(maxDurationMillis)

                    if (currentMessageCallState.get() == STATE_MESSAGE) {
                        restoreDeviceSoundState(baseContext)
                        currentMessageCallState.set(STATE_IDLE)
                    }
                }.start()
            }
        }
    }

    private fun onUnknownEvent() {
    }

    private fun onSilentEvent() {
    }

    /**
     * Runs on a new thread because Room rejects queries on the main thread by default. Contacts
     * are matched by the resolver's package and the event's originator names. The event is
     * dispatched when any match has a category number at or below the allowed one. Example:
     * allowed 1 with matches in categories 2 and 0 dispatches, because of the category 0 match.
     */
    private fun handleEvent(event: MessageCallEvent, resolverPackageName: String) {
        Thread {
            val contacts = database
                .contactDao()
                .getContactsByAccountPackageAndNames(resolverPackageName, event.originatorNames)

            var shouldPlayRingtone = true
            if (contacts.isNotEmpty()) {
                val allowedCategory = getCurrentAllowedToCallCategory()
                val allowedContact = contacts.firstOrNull {
                    it.category <= allowedCategory
                }

                shouldPlayRingtone = allowedContact != null

                if (shouldPlayRingtone) {
                    when (event.type) {
                        MessageCallEvent.Type.Message -> onMessageReceived()
                        MessageCallEvent.Type.CallStarted -> onCallStarted()
                        MessageCallEvent.Type.CallAnswered -> onCallAnswered()
                        MessageCallEvent.Type.CallDeclined -> onCallDeclined()
                        MessageCallEvent.Type.CallFinished -> onCallFinished()
                        MessageCallEvent.Type.Unknown -> onUnknownEvent()
                    }
                } else {
                    onSilentEvent()
                }
            } else {
                // With no matching contact, only answer, decline and finish events act. They still
                // stop any playing ringtone and reset the state; start and message events are
                // dropped.
                when (event.type) {
                    MessageCallEvent.Type.Message -> {}
                    MessageCallEvent.Type.CallStarted -> {}
                    MessageCallEvent.Type.CallAnswered -> onCallAnswered()
                    MessageCallEvent.Type.CallDeclined -> onCallDeclined()
                    MessageCallEvent.Type.CallFinished -> onCallFinished()
                    MessageCallEvent.Type.Unknown -> {}
                }
            }
        }.start()
    }

    /**
     * Removals use the same per-package resolver with the Remove action. Packages without a
     * resolver, and notifications the resolver maps to no event, are ignored.
     */
    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        if (sbn == null) {
            return
        }

        val packageName = sbn.packageName
        val resolver = MessageCallEventResolver.getResolver(packageName, baseContext)
        val messageCallEvent = resolver?.resolveNotification(sbn, MessageCallEventResolver.NotificationAction.Remove, null)
        if (messageCallEvent != null) {
            handleEvent(messageCallEvent, resolver.packageName)
        }

        super.onNotificationRemoved(sbn)
    }

    /**
     * Every removal overload funnels into the one-argument handler.
     */
    override fun onNotificationRemoved(sbn: StatusBarNotification?, rankingMap: RankingMap?) {
        onNotificationRemoved(sbn)
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?, rankingMap: RankingMap?, reason: Int) {
        onNotificationRemoved(sbn)
    }

    /**
     * Logs at error level a multi-line dump of a notification's ids, group, flags, category,
     * intent, title, text and actions, tagged with the listener's toString. A missing title or
     * text prints as #null.
     */
    private fun printNotification(logTitle: String, sbn: StatusBarNotification) {
        val notificationDescription = StringBuilder()

        val notificationText = sbn.notification.extras[Notification.EXTRA_TEXT]?.toString() ?: "#null"
        val notificationTitle = sbn.notification.extras[Notification.EXTRA_TITLE]?.toString() ?: "#null"
        val notificationActionsString = StringBuilder()
        val notificationActions = sbn.notification.actions
        if (notificationActions != null && notificationActions.isNotEmpty()) {
            notificationActions.forEach {
                notificationActionsString.append(" - ${it.title}: action = $it, intent = ${it.actionIntent}\n")
            }
        }

        notificationDescription.append(
            "    $logTitle\n" +
                    "Id = ${sbn.id}\n" +
                    "Key = ${sbn.key}\n" +
                    "Tag = ${sbn.tag}\n" +
                    "Sbn group key = ${sbn.groupKey}\n" +
                    "Notification group = ${sbn.notification.group}\n" +
                    "Is clearable = ${sbn.isClearable}\n" +
                    "Is ongoing = ${sbn.isOngoing}\n" +
                    "MessengerPackage name = '${sbn.packageName}'\n" +
                    "Category = '${sbn.notification.category}'\n" +
                    "Content intent = ${sbn.notification.contentIntent}\n" +
                    "Title = '$notificationTitle'\n" +
                    "Text = '$notificationText'\n" +
                    "Actions:\n" +
                    notificationActionsString.toString()
        )

        Log.e(toString(), notificationDescription.toString())
    }

    /**
     * Funnels into the one-argument handler, like the removal overloads.
     */
    override fun onNotificationPosted(sbn: StatusBarNotification?, rankingMap: RankingMap?) {
        onNotificationPosted(sbn)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        if (sbn == null) {
            return
        }

        processPostedNotification(sbn)
        super.onNotificationPosted(sbn)
    }

    /**
     * Used both for live posts and for replaying active notifications on connect; maps the
     * notification with the Post action through the package's resolver.
     */
    private fun processPostedNotification(sbn: StatusBarNotification) {
        val packageName = sbn.packageName
        val resolver = MessageCallEventResolver.getResolver(packageName, baseContext)
        val messageCallEvent = resolver?.resolveNotification(sbn, MessageCallEventResolver.NotificationAction.Post, null)
        if (messageCallEvent != null) {
            handleEvent(messageCallEvent, resolver.packageName)
        }

    }

    /**
     * toBoolean is true only for "true" in any letter case, so any other stored value counts as
     * off.
     */
    private fun isNightModeEnabled(): Boolean {
        return AppSetting.getSettingValue(database.appSettingsDao(), AppSetting.IS_NIGHT_MODE_ENABLED, false.toString()).toBoolean()
    }

    private fun isNowNight(): Boolean {
        return Model.isNowNight(database)
    }

    /**
     * At night with night mode on, the smaller of the night and general categories applies; for
     * example, night 0 and general 2 gives 0. Otherwise only the general setting is read.
     */
    private fun getCurrentAllowedToCallCategory(): Int {
        return if (isNowNight() && isNightModeEnabled()) {
            val nightModeAllowedCategory = AppSetting.getSettingValue(database.appSettingsDao(), AppSetting.NIGHT_MODE_ALLOWED_CATEGORY, ContactCategory.MostImportant.ordinal.toString()).toInt()
            val allowedToCallCategory = AppSetting.getSettingValue(database.appSettingsDao(), AppSetting.ALLOWED_TO_CALL_CATEGORY, ContactCategory.defaultCategoryIndex.toString()).toInt()
            minOf(nightModeAllowedCategory, allowedToCallCategory)
        } else {
            AppSetting.getSettingValue(database.appSettingsDao(), AppSetting.ALLOWED_TO_CALL_CATEGORY, ContactCategory.defaultCategoryIndex.toString()).toInt()
        }
    }

    /**
     * Started by the pending intent on the ringtone notification. onHandleIntent runs on a worker
     * thread and acts only when the extra is present. It stops the call player and forces idle,
     * but does not restore the saved sound state.
     */
    class StopPlayingRingtoneService : IntentService("StopPlayingRingtoneService") {
        companion object {
            const val STOP_PLAYING_RINGTONE_INTENT = "com.dratadex.soundless.STOP_PLAYING_RINGTONE_ACTION"
        }

        override fun onHandleIntent(intent: Intent?) {
            if (intent != null && intent.hasExtra(STOP_PLAYING_RINGTONE_INTENT)) {
                stopPlayingCallRingtone(baseContext)
                currentMessageCallState.set(STATE_IDLE)
            }
        }
    }

    /**
     * Snapshot written by saveDeviceSoundState and used at most once by restoreDeviceSoundState;
     * ringerMode holds an AudioManager ringer mode value.
     */
    private data class DeviceSoundState(val ringtoneVolume: Int, val alarmVolume: Int, val ringerMode: Int)

    private data class OngoingEvent(val packageName: String, val notificationId: Int)

    /**
     * State is shared between the listener and the nested service through this companion, so it is
     * process-wide rather than per instance.
     */
    companion object {
        /**
         * Used by both the call notification and the ringtone notification, so cancelling by this
         * id removes either one.
         */
        private val CALL_NOTIFICATION_ID = 3345
        private var callPlayer: MediaPlayer? = null
        private var messagePlayer: MediaPlayer? = null
        private var deviceSoundStateBeforeCall: DeviceSoundState? = null

        /**
         * Idle moves to message only through compareAndSet in onMessageReceived. Any state moves
         * to call through onCallStarted or onCallAnswered. The state returns to idle on decline,
         * finish, the message timeout or the stop service.
         */
        private val STATE_IDLE = 0
        private val STATE_MESSAGE = 1
        private val STATE_CALL = 2
        private val currentMessageCallState = AtomicInteger(STATE_IDLE)

        // Synchronized: the player is released, so two end events must not both reach it.
        @Synchronized
        private fun stopPlayingCallRingtone(context: Context) {
            callPlayer?.stop()
            callPlayer?.release()
            callPlayer = null

            cancelRingtoneNotification(context)
        }

        /**
         * Does nothing when no snapshot was taken. A snapshot is restored once, so a later event
         * does not undo volumes changed since.
         */
        private fun restoreDeviceSoundState(context: Context) {
            deviceSoundStateBeforeCall?.let {
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                audioManager.setStreamVolume(AudioManager.STREAM_RING, it.ringtoneVolume, 0)
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, it.alarmVolume, 0)
                audioManager.ringerMode = it.ringerMode
            }
            deviceSoundStateBeforeCall = null
        }

        private fun cancelRingtoneNotification(context: Context) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(CALL_NOTIFICATION_ID)
        }

        /**
         * Posts the ringtone notification under CALL_NOTIFICATION_ID. Its tap, its swipe-away and
         * its action button all start StopPlayingRingtoneService.
         */
        private fun showRingtoneNotification(context: Context) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channelId = "important_contacts_notifications"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(channelId, "Call notifications", NotificationManager.IMPORTANCE_HIGH)
                channel.description = "Channel to represent that app detected a call"
                channel.enableLights(true)
                channel.lightColor = Color.RED
                notificationManager.createNotificationChannel(channel)
            }

            // Build the notification
            val notification = NotificationCompat.Builder(context, channelId)

            notification.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.soundless)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.notificationTextCallStarted))

            val stopPlayingCallRingtoneIntent = Intent(context, StopPlayingRingtoneService::class.java)
            stopPlayingCallRingtoneIntent.putExtra(StopPlayingRingtoneService.STOP_PLAYING_RINGTONE_INTENT, true)
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so the
            // one attached here carries the current extra.
            val stopPlayingCallRingtoneIntentPending = PendingIntent.getService(context, 0, stopPlayingCallRingtoneIntent, PendingIntent.FLAG_CANCEL_CURRENT)
            notification
                .setContentIntent(stopPlayingCallRingtoneIntentPending)
                .setDeleteIntent(stopPlayingCallRingtoneIntentPending)
                .addAction(R.mipmap.soundless, context.getString(R.string.notificationActionStopPlayingRingtone), stopPlayingCallRingtoneIntentPending)

            notificationManager.notify(CALL_NOTIFICATION_ID, notification.build())

        }
    }
}
