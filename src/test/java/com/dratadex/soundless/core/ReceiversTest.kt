/*
 * Covers two receiver paths. A volume-change broadcast starts ShowAlwaysRingingContactsService
 * only when the ring stream is at zero, and that service toasts the names of contacts marked
 * always-ringing. Phone-state broadcasts reach CallReceiver, and a recording PhonecallReceiver
 * shows how a sequence of states maps to call callbacks.
 */
package com.dratadex.soundless.core

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.telephony.TelephonyManager
import com.dratadex.soundless.R
import com.dratadex.soundless.TestHost
import com.dratadex.soundless.core.BackgroundHost.audio
import com.dratadex.soundless.core.receiver.CallReceiver
import com.dratadex.soundless.core.receiver.EventReceiver.ShowAlwaysRingingContactsService
import com.dratadex.soundless.core.receiver.PhonecallReceiver
import com.dratadex.soundless.database.entity.Contact
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Date

/** Ring volume to zero, and the phone state. */
@RunWith(RobolectricTestRunner::class)
class ReceiversTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestHost.resetProcessState()

    /** Sets the ring volume, broadcasts a volume change of [stream]; gives the service it started. */
    private fun volumeChanged(stream: Int, ringVolume: Int): Intent? {
        // The broadcast carries only the stream type, so the ring volume the receiver acts on has
        // to be set on the AudioManager first.
        audio.setStreamVolume(AudioManager.STREAM_RING, ringVolume, 0)
        // Clearing first means nextStartedService can show only a start caused by this broadcast,
        // or null when there was none.
        shadowOf(app).clearStartedServices()
        app.sendBroadcast(Intent("android.media.VOLUME_CHANGED_ACTION")
            .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE_ALIAS", stream))
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedService
    }

    /**
     * Each insert opens its own database; apply returns that database, so close runs after the
     * insert.
     */
    private fun addContact(name: String, alwaysRinging: Boolean) = BackgroundHost.database().apply {
        contactDao().insertContact(Contact().also { it.name = name; it.isAlwaysRingtonePlayed = alwaysRinging })
    }.close()

    private fun toastOf(service: Intent): String {
        BackgroundHost.run(ShowAlwaysRingingContactsService::class.java, service)
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun ringVolumeToZeroToastsTheAlwaysRingingContacts() {
        // A music-stream change is ignored even at volume 0, and a ring change to 3 is not zero,
        // so neither starts the service.
        assertNull(volumeChanged(AudioManager.STREAM_MUSIC, 0))
        assertNull(volumeChanged(AudioManager.STREAM_RING, 3))
        val service = volumeChanged(AudioManager.STREAM_RING, 0)!!
        assertEquals(ShowAlwaysRingingContactsService::class.java.name, service.component!!.className)

        addContact("Ann", true)
        addContact("Bob", false)
        // Bob is not always-ringing, so one name is left and the singular string is used.
        assertEquals(app.getString(R.string.this_contact_always_ring, "Ann"), toastOf(service))
        addContact("Cid", true)
        // The same intent is run again and reads the contacts afresh: two names take the plural
        // string, joined by ", " in the order shown.
        assertEquals(app.getString(R.string.these_contacts_always_ring, "Ann, Cid"), toastOf(service))
    }

    @Test
    fun phoneStateBroadcastsPassThroughCallReceiver() {
        val action = TelephonyManager.ACTION_PHONE_STATE_CHANGED
        assertTrue(shadowOf(app).getReceiversForIntent(Intent(action)).any { it is CallReceiver })
        val broadcasts = listOf(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK,
            TelephonyManager.EXTRA_STATE_IDLE, TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE)
            .map { Intent(action).putExtra(TelephonyManager.EXTRA_STATE, it).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+15550100") }
        // These broadcasts go through the real receivers; the test requires only that each
        // delivery completes.
        for (intent in broadcasts) {
            app.sendBroadcast(intent)
            shadowOf(Looper.getMainLooper()).idle()
        }

        val recorder = RecordingReceiver()
        // The same intents go straight to a recording subclass: RINGING gives received, OFFHOOK
        // after ringing gives answered, IDLE after an answer adds nothing, then RINGING and IDLE
        // without an answer give missed.
        broadcasts.forEach { recorder.onReceive(app, it) }
        assertEquals(listOf("received +15550100", "answered +15550100", "received +15550100", "missed +15550100"),
            recorder.callbacks)
    }

    /**
     * Only these three callbacks are recorded, so any other callback the base class makes leaves
     * no trace in the list.
     */
    private class RecordingReceiver : PhonecallReceiver() {
        val callbacks = ArrayList<String>()
        override fun onIncomingCallReceived(context: Context, number: String?, start: Date) { callbacks.add("received $number") }
        override fun onIncomingCallAnswered(context: Context, number: String?, start: Date) { callbacks.add("answered $number") }
        override fun onMissedCall(context: Context, number: String?, start: Date?) { callbacks.add("missed $number") }
    }
}
