/*
 * Runs NotificationListener under Robolectric with the app's on-disk database, the shadow
 * AudioManager and shadow media players. It checks when the listener raises the ring volume, plays
 * a sound on the alarm stream, posts its stop notification and restores volumes. Tests store
 * settings and contacts, set stream volumes, connect the listener, then post and remove phone, SMS
 * or VK notifications through the listener callbacks. awaitEvents waits until the threads the
 * listener starts have ended, so volumes and player states are checked only after its work is
 * done. setUp clears the listener's static state and records every player created, so playing()
 * can pick out the started ones.
 */
package com.dratadex.soundless

import android.app.Notification
import android.app.NotificationManager
import android.arch.persistence.room.Room
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.AudioManager.STREAM_ALARM
import android.media.AudioManager.STREAM_RING
import android.media.RingtoneManager
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.dratadex.soundless.core.Model
import com.dratadex.soundless.core.receiver.BootReceiver
import com.dratadex.soundless.core.resolver.Packages
import com.dratadex.soundless.core.service.NotificationListener
import com.dratadex.soundless.core.service.NotificationListener.StopPlayingRingtoneService
import com.dratadex.soundless.database.AppDatabase
import com.dratadex.soundless.database.entity.AppSetting
import com.dratadex.soundless.database.entity.Contact
import com.dratadex.soundless.database.entity.MessengerAccount
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicInteger

/** The notification listener rings for important contacts; its notification stops it. */
@RunWith(RobolectricTestRunner::class)
class NotificationListenerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * The test tells these sound sources apart by comparing them with a player's dataSource.
     */
    private val ringtone = DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
    private val messageSound = DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
    private val rush = DataSource.toDataSource(app, Uri.parse("android.resource://${app.packageName}/${R.raw.rush}"))
    /**
     * Filled by the create listener and always accessed under its own lock, because players may be
     * created on the listener's threads.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()
    /**
     * Saved so that tearDown can undo the default time zone change made by localTime.
     */
    private val timeZone = TimeZone.getDefault()
    private lateinit var database: AppDatabase
    private lateinit var listener: NotificationListener

    @Before
    fun setUp() {
        TestHost.resetProcessState()
        // The listener's companion (players, saved volumes, state) outlives one test.
        for (name in listOf("callPlayer", "messagePlayer", "deviceSoundStateBeforeCall")) {
            // ReflectionHelpers reaches these statics by field name, so renaming them in
            // NotificationListener breaks this setUp.
            ReflectionHelpers.setStaticField(NotificationListener::class.java, name, null)
        }
        // Resets the shared call and message state to 0, so a test does not start in the state
        // left by the previous one.
        ReflectionHelpers.getStaticField<AtomicInteger>(NotificationListener::class.java, "currentMessageCallState").set(0)
        // Like a device's player, a misused one throws rather than going on.
        ShadowMediaPlayer.setCreateListener { _, player ->
            player.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE
            synchronized(players) { players += player }
        }
        // The same named database that the listener opens, so rows stored here are the ones it
        // reads.
        database = Room.databaseBuilder(app, AppDatabase::class.java, MainActivity.DATABASE_NAME).allowMainThreadQueries().build()
        // Every test starts with allowed category "1" and ringtone volume 5; the raised ring and
        // alarm volumes of 5 checked below match this stored volume.
        setting(AppSetting.ALLOWED_TO_CALL_CATEGORY, "1")
        setting(AppSetting.RINGTONE_VOLUME, "5")
    }

    @After
    fun tearDown() {
        TimeZone.setDefault(timeZone)
        database.close()
    }

    private fun setting(name: String, value: String) {
        // Reads the setting with value as its default, then updates it, so a missing row and an
        // existing row both end at value.
        AppSetting.getSettingValue(database.appSettingsDao(), name, value)
        AppSetting.updateSetting(database.appSettingsDao(), name, value)
    }

    private fun contact(name: String, category: Int, vararg packages: String) {
        val id = database.contactDao().insertContact(Contact().also { it.name = name; it.category = category })
        // Each account carries the contact's own name with both flags on, so a call or message
        // from that package under that name belongs to the contact.
        packages.forEach { database.messengerDao().insertMessengerAccount(MessengerAccount(it, name, id, true, true)) }
    }

    private fun volumes(ring: Int, alarm: Int) {
        audio.setStreamVolume(STREAM_RING, ring, 0)
        audio.setStreamVolume(STREAM_ALARM, alarm, 0)
    }

    private fun assertVolumes(ring: Int, alarm: Int) =
        assertEquals(ring to alarm, audio.getStreamVolume(STREAM_RING) to audio.getStreamVolume(STREAM_ALARM))

    private fun sbn(pkg: String, id: Int, category: String?, title: String, text: String? = null): StatusBarNotification {
        val notification = Notification.Builder(app, "c").setCategory(category).setContentTitle(title).setContentText(text).build()
        return StatusBarNotification(pkg, pkg, id, null, 0, 0, notification, Process.myUserHandle(), null, 0)
    }

    /**
     * Phone calls use category "call" with the caller as title; SMS uses id 3 and category "msg".
     */
    private fun call(id: Int, name: String) = sbn(Packages.PHONE_PACKAGE_NAME, id, "call", name)
    private fun sms(name: String) = sbn(Packages.SMS_PACKAGE_NAME, 3, "msg", name)

    /** Connects the listener as the system does, with [active] already in the status bar. */
    private fun connect(vararg active: StatusBarNotification) {
        // Nothing binds the service here, so it is created directly, given its active
        // notifications, and onListenerConnected is called by hand.
        listener = Robolectric.buildService(NotificationListener::class.java).create().get()
        active.forEach { shadowOf(listener).addActiveNotification(it) }
        awaitEvents { listener.onListenerConnected() }
    }

    /**
     * The array is larger than activeCount because threads may start between the count and the
     * enumeration; unused slots stay null and are dropped.
     */
    private fun threads(): Set<Thread> = arrayOfNulls<Thread>(Thread.activeCount() + 10).let { Thread.enumerate(it); it.filterNotNull().toSet() }

    /** Runs [action] and waits for the threads started since [before] (handleEvent, the restore timers). */
    private fun awaitEvents(before: Set<Thread> = threads(), action: () -> Unit) {
        action()
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            // Only threads new since before that carry Java's default "Thread-" name are counted,
            // so Robolectric's and JUnit's named threads are ignored.
            val started = threads().filter { it !in before && it.name.startsWith("Thread-") }
            if (started.isEmpty()) return
            // The main looper is idled each round, so work these threads hand to it can run; 400
            // rounds of 50 ms joins allow about 20 s before failing.
            started.forEach { it.join(50) }
        }
        fail("the listener's threads did not end")
    }

    /** Hands [sbn] over as the system does, with the ranking (and the reason of a removal). */
    private fun posted(sbn: StatusBarNotification) = listener.onNotificationPosted(sbn, listener.currentRanking)
    private fun post(sbn: StatusBarNotification) = awaitEvents { posted(sbn) }
    private fun remove(sbn: StatusBarNotification) =
        awaitEvents { listener.onNotificationRemoved(sbn, listener.currentRanking, NotificationListenerService.REASON_CANCEL) }
    private fun playing() = synchronized(players) { players.filter { it.state == State.STARTED } }
    private fun stopNotification() = shadowOf(notifications).getNotification(3345)

    /** With the ring stream muted and only [sound] playable, stored Anna calls: returns the player that rings her. */
    private fun mutedCallFromAnna(sound: DataSource): ShadowMediaPlayer {
        // The shadow player only plays sources that have media info, here 1000 ms long with no
        // preparation delay; any other source fails to play.
        ShadowMediaPlayer.addMediaInfo(sound, MediaInfo(1000, 0))
        contact("Anna", 0, Packages.PHONE_PACKAGE_NAME)
        // A muted ring stream forces the listener to play the sound on the alarm stream instead.
        volumes(ring = 0, alarm = 1)
        connect()
        post(call(1, "Anna"))
        return playing().single().also { assertEquals(sound, it.dataSource) }
    }

    /** Moves the default time zone so that the local time is [time] ("H:MM") and some seconds. */
    private fun localTime(time: String) {
        val (hours, minutes) = time.split(":").map { it.toLong() }
        // Milliseconds since midnight of H:MM plus 20 s; the extra seconds keep the checked minute
        // from rolling over while the test runs.
        val target = Duration.ofHours(hours).plusMinutes(minutes).plusSeconds(20).toMillis()
        // Epoch milliseconds modulo one day give the current UTC time of day. With UTC at 10:00:00
        // and "23:00", the offset is 23:00:20 minus 10:00:00, that is 13 h 0 min 20 s. For "2:30"
        // it would be negative, which SimpleTimeZone also accepts.
        val offset = target - Calendar.getInstance().timeInMillis % Duration.ofDays(1).toMillis()
        TimeZone.setDefault(SimpleTimeZone(offset.toInt(), "test"))
    }

    @Test
    fun connectedListenerRaisesRingForImportantCallerUntilDeclined() {
        contact("Anna", 0, Packages.PHONE_PACKAGE_NAME)
        volumes(ring = 2, alarm = 1)
        // Anna's call is already active when the listener connects, so the listener must act on it
        // without any new post.
        connect(call(1, "Anna"))

        assertTrue(BootReceiver.isNotificationListenerConnected.get())
        assertEquals(app.getString(R.string.notification_listener_started), ShadowToast.getTextOfLatestToast())
        // The ring stream is audible, so only its volume rises, from 2 to the stored 5, and no
        // sound plays.
        assertVolumes(ring = 5, alarm = 1)
        assertTrue(playing().isEmpty())

        remove(call(1, "Anna"))
        // Removing the declined call brings the ring volume back to its earlier 2.
        assertVolumes(ring = 2, alarm = 1)

        // Restored once: the end of a later call from someone not stored keeps the user's volume.
        volumes(ring = 4, alarm = 1)
        // Zed is not stored, so this call changes nothing, and its end must not restore the old 2
        // over the user's 4.
        post(call(1, "Zed"))
        remove(call(1, "Zed"))
        assertVolumes(ring = 4, alarm = 1)
    }

    @Test
    fun mutedRingPlaysRingtoneOnAlarmStreamUntilAnsweredThenRestoresWhenFinished() {
        val player = mutedCallFromAnna(ringtone)
        // The alarm stream is raised to 5 while the ring stream stays at 0.
        assertVolumes(ring = 0, alarm = 5)
        assertNotNull(stopNotification())

        // Id 201 means answered: the player is released and the stop notification removed, but the
        // alarm stays at 5 while the call goes on.
        post(call(201, "Anna"))
        assertEquals(State.END, player.state)
        assertNull(stopNotification())
        assertVolumes(ring = 0, alarm = 5)

        remove(call(201, "Anna"))
        // Only the finished call's removal restores the alarm volume to 1.
        assertVolumes(ring = 0, alarm = 1)
    }

    @Test
    fun stopActionOfRingtoneNotificationStopsItsRingtone() {
        // Without the default ringtone the bundled one rings.
        val player = mutedCallFromAnna(rush)

        // Starts the service with the intent, then idles the service's own looper, read from its
        // mServiceLooper field, where it handles the command.
        fun start(intent: Intent) {
            val service = Robolectric.buildService(StopPlayingRingtoneService::class.java, intent).create().startCommand(0, 1).get()
            shadowOf(ReflectionHelpers.getField<Looper>(service, "mServiceLooper")).idle()
        }
        // A plain intent, without what the stop notification carries, leaves the ringtone playing.
        start(Intent(app, StopPlayingRingtoneService::class.java))
        assertEquals(State.STARTED, player.state)
        assertNotNull(stopNotification())

        // Sends the intent held by the stop notification's content PendingIntent; this stops the
        // player and removes the notification.
        start(shadowOf(stopNotification().contentIntent).savedIntent)
        assertEquals(State.END, player.state)
        assertNull(stopNotification())
    }

    @Test
    fun messagePlaysMessageSoundOrRaisesRingThenRestores() {
        // The message sound lasts 300 ms, and the ringtone 1000 ms.
        ShadowMediaPlayer.addMediaInfo(messageSound, MediaInfo(300, 0))
        ShadowMediaPlayer.addMediaInfo(ringtone, MediaInfo(1000, 0))
        contact("Anna", 0, Packages.SMS_PACKAGE_NAME, Packages.PHONE_PACKAGE_NAME)
        volumes(ring = 0, alarm = 1)
        connect()

        // before is captured ahead of posted, rather than using post, so the test can check the
        // playing sound first and still wait for the threads started here.
        var before = threads()
        posted(sms("Anna"))
        TestHost.idleUntil("the message sound") { playing().isNotEmpty() }
        assertEquals(messageSound, playing().single().dataSource)
        assertVolumes(ring = 0, alarm = 5)
        // Advancing the main looper by the sound's 300 ms lets it complete, after which the alarm
        // goes back to 1.
        awaitEvents(before) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)) }
        assertVolumes(ring = 0, alarm = 1)

        // The next message sounds again; a call that comes meanwhile takes over with the ringtone.
        posted(sms("Anna"))
        TestHost.idleUntil("the message sound again") { playing().isNotEmpty() }
        val message = playing().single()
        assertEquals(messageSound, message.dataSource)
        post(call(1, "Anna"))
        // The incoming call stops the message player (STOPPED, not released) and starts the
        // ringtone in its place.
        assertEquals(State.STOPPED, message.state)
        assertEquals(ringtone, playing().single().dataSource)
        remove(call(1, "Anna"))
        assertVolumes(ring = 0, alarm = 1)

        // With the ring stream audible only its volume rises, for the app's 10 s.
        volumes(ring = 2, alarm = 1)
        // Captured before the message, so the empty awaitEvents below waits for the thread that
        // restores the ring after the raise.
        before = threads()
        posted(sms("Anna"))
        TestHost.idleUntil("the raised ring") { audio.getStreamVolume(STREAM_RING) == 5 }
        awaitEvents(before) {}
        // After those threads end, the ring is back at 2 and no sound played.
        assertVolumes(ring = 2, alarm = 1)
        assertTrue(playing().isEmpty())
    }

    @Test
    fun onlyStoredContactsOfAllowedCategoryRingButAnyCallEndStops() {
        ShadowMediaPlayer.addMediaInfo(ringtone, MediaInfo(1000, 0))
        // With allowed category "1", Bob's category 2 is not allowed. Zed is not stored, Anna has
        // no phone account, and com.example.chat has no resolver.
        contact("Bob", 2, Packages.PHONE_PACKAGE_NAME)
        contact("Anna", 0, Packages.SMS_PACKAGE_NAME, Packages.VKONTAKTE_PACKAGE_NAME)
        volumes(ring = 0, alarm = 1)
        connect()

        post(call(1, "Bob"))
        post(call(1, "Zed"))
        post(sms("Zed"))
        post(call(1, "Anna"))
        post(sbn("com.example.chat", 1, "call", "Anna"))
        assertVolumes(ring = 0, alarm = 1)
        // None of these posts even created a player.
        assertTrue(players.isEmpty())

        // VK names the caller only while it rings: the call's end comes without a stored name.
        post(sbn(Packages.VKONTAKTE_PACKAGE_NAME, 12000, "call", "VK", "Anna"))
        val player = playing().single()
        assertVolumes(ring = 0, alarm = 5)
        // The removal carries no caller name, yet it still ends the player and the stop
        // notification.
        remove(sbn(Packages.VKONTAKTE_PACKAGE_NAME, 12000, "call", "VK"))
        assertEquals(State.END, player.state)
        assertNull(stopNotification())
        assertVolumes(ring = 0, alarm = 1)
    }

    @Test
    fun nightModeNarrowsAllowedCategoryAtNight() {
        contact("Anna", 0, Packages.PHONE_PACKAGE_NAME)
        contact("Cid", 1, Packages.PHONE_PACKAGE_NAME)
        // The night window from 22:00 to 7:00 allows only category 0; at 23:00, Cid's category 1
        // stays silent while Anna's category 0 rings.
        setting(AppSetting.IS_NIGHT_MODE_ENABLED, "true")
        setting(AppSetting.NIGHT_MODE_FROM, "22:00")
        setting(AppSetting.NIGHT_MODE_TO, "7:00")
        setting(AppSetting.NIGHT_MODE_ALLOWED_CATEGORY, "0")
        localTime("23:00")
        volumes(ring = 2, alarm = 1)
        connect()

        post(call(1, "Cid"))
        assertVolumes(ring = 2, alarm = 1)
        post(call(1, "Anna"))
        assertVolumes(ring = 5, alarm = 1)
        remove(call(1, "Anna"))

        // With night mode off, the day category "1" lets Cid's call through.
        setting(AppSetting.IS_NIGHT_MODE_ENABLED, "false")
        post(call(1, "Cid"))
        assertVolumes(ring = 5, alarm = 1)
        remove(call(1, "Cid"))

        // The night category narrows the day one, never widens it.
        setting(AppSetting.IS_NIGHT_MODE_ENABLED, "true")
        setting(AppSetting.ALLOWED_TO_CALL_CATEGORY, "0")
        setting(AppSetting.NIGHT_MODE_ALLOWED_CATEGORY, "2")
        // The night category "2" alone would let Cid's category 1 through, but the day category
        // "0" still keeps him out.
        post(call(1, "Cid"))
        assertVolumes(ring = 2, alarm = 1)
    }

    @Test
    fun nightWindowAcrossMidnightAndWithinOneDay() {
        fun night(from: String, to: String, now: String): Boolean {
            setting(AppSetting.NIGHT_MODE_FROM, from)
            setting(AppSetting.NIGHT_MODE_TO, to)
            localTime(now)
            // isNowNight is called directly on the stored window, with no listener involved.
            return Model.isNowNight(database)
        }
        // The 23:00 to 8:00 window runs across midnight: its start counts as night (23:00 true)
        // and its end does not (8:00 false); 22:59 is still day.
        assertEquals(listOf(true, true, true, false, false, false),
            listOf("23:00", "2:30", "7:59", "8:00", "22:59", "12:00").map { night("23:00", "8:00", it) })
        // A window within one day, 13:00 to 15:30: 15:29 is night, 15:30 and 12:59 are not, and
        // neither are times after midnight.
        assertEquals(listOf(true, true, false, false, false, false),
            listOf("13:00", "15:29", "15:30", "12:59", "23:00", "2:00").map { night("13:00", "15:30", it) })
        // Same hour: 8:30 to 8:10 runs across midnight.
        assertEquals(listOf(true, true, false), listOf("8:30", "12:00", "8:20").map { night("8:30", "8:10", it) })
    }
}
