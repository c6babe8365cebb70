/*
 * Feeds hand-built StatusBarNotifications to MessageCallEventResolver and checks, for each
 * messenger package, which event type and originator names a post or a removal yields.
 * notification builds the input from only the fields the rules read: id, category, title, text,
 * action count and content intent. resolve looks up the package's resolver and reduces its result
 * to a type and names pair, so each case fits one assertion. Each test lists the matching cases
 * first, then near misses that must give none, the pair returned when no rule matches.
 */
package com.dratadex.soundless

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.os.Process
import android.service.notification.StatusBarNotification
import android.text.SpannableString
import com.dratadex.soundless.core.MessageCallEvent.Type
import com.dratadex.soundless.core.MessageCallEvent.Type.CallAnswered
import com.dratadex.soundless.core.MessageCallEvent.Type.CallDeclined
import com.dratadex.soundless.core.MessageCallEvent.Type.CallFinished
import com.dratadex.soundless.core.MessageCallEvent.Type.CallStarted
import com.dratadex.soundless.core.MessageCallEvent.Type.Message
import com.dratadex.soundless.core.MessageCallEvent.Type.Unknown
import com.dratadex.soundless.core.resolver.MessageCallEventResolver
import com.dratadex.soundless.core.resolver.MessageCallEventResolver.NotificationAction
import com.dratadex.soundless.core.resolver.MessageCallEventResolver.NotificationAction.Post
import com.dratadex.soundless.core.resolver.MessageCallEventResolver.NotificationAction.Remove
import com.dratadex.soundless.core.resolver.Packages
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The notification listener's resolvers: each package's rules turn posted and removed notifications into events. */
@RunWith(RobolectricTestRunner::class)
class MessageCallEventResolverTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Unknown with no names: the result every case that matches no rule must produce.
     */
    private val none = Unknown to emptyList<String>()

    /** A notification of [pkg] as the system hands it to the listener. */
    fun notification(pkg: String, id: Int, category: String?, title: CharSequence? = null, text: CharSequence? = null,
                     actions: Int = 0, contentIntent: Boolean = false): StatusBarNotification {
        // The channel id "c" is only needed by the Builder; the resolvers are not shown reading
        // it.
        val builder = Notification.Builder(app, "c").setCategory(category)
            .addExtras(Bundle().apply {
                // Title and text are put in as raw extras, so a null one is left out entirely and
                // a SpannableString reaches the resolver as given.
                title?.let { putCharSequence(Notification.EXTRA_TITLE, it) }
                text?.let { putCharSequence(Notification.EXTRA_TEXT, it) }
            })
        // Only the number of actions matters; each action has no icon and no intent and is titled
        // a0, a1 and so on.
        repeat(actions) { builder.addAction(Notification.Action.Builder(null, "a$it", null).build()) }
        // A content intent is added only on request, because the VK call rules tell cases apart by
        // whether one is present.
        if (contentIntent) builder.setContentIntent(PendingIntent.getActivity(app, 0, Intent(), PendingIntent.FLAG_IMMUTABLE))
        // The package is passed as both package and op package; tag, uid, pid and post time are
        // left empty or zero.
        return StatusBarNotification(pkg, pkg, id, null, 0, 0, builder.build(), Process.myUserHandle(), null, 0)
    }

    /**
     * The !! makes a package without a resolver fail right here rather than in the assertion.
     */
    private fun resolve(sbn: StatusBarNotification, action: NotificationAction = Post): Pair<Type, List<String>> =
        MessageCallEventResolver.getResolver(sbn.packageName, app)!!.resolveNotification(sbn, action, null)
            .let { it.type to it.originatorNames }

    @Test
    fun phoneByIdAndCategory() {
        val pkg = Packages.PHONE_PACKAGE_NAME
        // Phone calls are told apart by id: id 1 with category "call" is ringing, and id 201 in
        // any category is an answered call.
        assertEquals(CallStarted to listOf("Anna"), resolve(notification(pkg, 1, "call", "Anna")))
        assertEquals(CallAnswered to listOf("Anna"), resolve(notification(pkg, 201, null, "Anna")))
        // The same ringing notification, removed instead of posted, turns CallStarted into
        // CallDeclined; removing id 201 gives CallFinished.
        assertEquals(CallDeclined to listOf("Anna"), resolve(notification(pkg, 1, "call", "Anna"), Remove))
        assertEquals(CallFinished to listOf("Anna"), resolve(notification(pkg, 201, "status", "Anna"), Remove))
        // Id 1 needs the call category; a call without a title names nobody; phone has no messages.
        assertEquals(none, resolve(notification(pkg, 1, "msg", "Anna")))
        assertEquals(none, resolve(notification(pkg, 1, "msg", "Anna"), Remove))
        // A ringing call without a title names nobody and gives none.
        assertEquals(none, resolve(notification(pkg, 1, "call")))
        // Id 5 matches neither of the phone ids.
        assertEquals(none, resolve(notification(pkg, 5, "call", "Anna")))
        // A package without rules has no resolver at all, whereas a known package whose rules do
        // not match returns Unknown.
        assertNull(MessageCallEventResolver.getResolver("com.example.chat", app))
    }

    @Test
    fun smsPostedMessagesOnly() {
        val pkg = Packages.SMS_PACKAGE_NAME
        // A SpannableString title comes back as the plain string "+123".
        assertEquals(Message to listOf("+123"), resolve(notification(pkg, 9, "msg", SpannableString("+123"))))
        // SMS only reacts to posted messages; a removal gives none.
        assertEquals(none, resolve(notification(pkg, 9, "msg", "+123"), Remove))
        assertEquals(none, resolve(notification(pkg, 9, "call", "+123")))
        assertEquals(none, resolve(notification(pkg, 9, "msg")))
    }

    @Test
    fun whatsappByActionCountAndId() {
        val pkg = Packages.WHATSAPP_PACKAGE_NAME
        // WhatsApp messages go by category "msg". Calls go by action count: two actions with id 7
        // mean ringing, and one action means answered.
        assertEquals(Message to listOf("Anna"), resolve(notification(pkg, 3, "msg", "Anna")))
        assertEquals(CallStarted to listOf("Anna"), resolve(notification(pkg, 7, "call", SpannableString("Anna"), actions = 2)))
        assertEquals(CallAnswered to listOf("Anna"), resolve(notification(pkg, 8, "call", "Anna", actions = 1)))
        assertEquals(CallDeclined to listOf("Anna"), resolve(notification(pkg, 7, "call", "Anna", actions = 2), Remove))
        assertEquals(CallFinished to listOf("Anna"), resolve(notification(pkg, 8, "call", "Anna", actions = 1), Remove))
        // Two actions need id 7; no actions or three match nothing; a removed message is nothing.
        assertEquals(none, resolve(notification(pkg, 8, "call", "Anna", actions = 2)))
        assertEquals(none, resolve(notification(pkg, 7, "call", "Anna")))
        // Three actions, even on id 7, match no call rule.
        assertEquals(none, resolve(notification(pkg, 7, "call", "Anna", actions = 3), Remove))
        assertEquals(none, resolve(notification(pkg, 3, "msg", "Anna"), Remove))
    }

    @Test
    fun facebookByIdAndActionCount() {
        val pkg = Packages.MESSENGER_PACKAGE_NAME
        // Messenger calls all share id 20002 and have no category: two actions mean ringing and
        // one means answered. Removals map these to declined and finished.
        assertEquals(Message to listOf("Anna"), resolve(notification(pkg, 4, "msg", SpannableString("Anna"))))
        assertEquals(CallStarted to listOf("Anna"), resolve(notification(pkg, 20002, null, "Anna", actions = 2)))
        assertEquals(CallAnswered to listOf("Anna"), resolve(notification(pkg, 20002, null, "Anna", actions = 1)))
        assertEquals(CallDeclined to listOf("Anna"), resolve(notification(pkg, 20002, null, "Anna", actions = 2), Remove))
        assertEquals(CallFinished to listOf("Anna"), resolve(notification(pkg, 20002, null, "Anna", actions = 1), Remove))
        // Three actions, another id, or a removed message match nothing.
        assertEquals(none, resolve(notification(pkg, 20002, null, "Anna", actions = 3)))
        // Id 20001 with category "call" and two actions gives none, because the id decides, not
        // the category.
        assertEquals(none, resolve(notification(pkg, 20001, "call", "Anna", actions = 2)))
        assertEquals(none, resolve(notification(pkg, 4, "msg", "Anna"), Remove))
    }

    @Test
    fun viberByDigitsInText() {
        val pkg = Packages.VIBER_PACKAGE_NAME
        // Viber messages are category "msg" with the title as sender. Calls use id 201 and are
        // told apart by the text: digit-free text such as "Incoming call" is ringing, while text
        // with digits such as "00:15" is an answered call.
        assertEquals(Message to listOf("Anna"), resolve(notification(pkg, 5, "msg", SpannableString("Anna"), "hi")))
        assertEquals(CallStarted to listOf("Anna"), resolve(notification(pkg, 201, "call", "Anna", "Incoming call")))
        assertEquals(CallAnswered to listOf("Anna"), resolve(notification(pkg, 201, null, "Anna", "00:15")))
        assertEquals(CallDeclined to listOf("Anna"), resolve(notification(pkg, 201, "call", "Anna", "Incoming call"), Remove))
        assertEquals(CallFinished to listOf("Anna"), resolve(notification(pkg, 201, "call", "Anna", "00:15"), Remove))
        // Digit-free text needs the call category; calls need id 201 and a text.
        assertEquals(none, resolve(notification(pkg, 201, null, "Anna", "Incoming call")))
        assertEquals(none, resolve(notification(pkg, 200, "call", "Anna", "Incoming call")))
        // A removed call with no text cannot be told apart and gives none.
        assertEquals(none, resolve(notification(pkg, 201, "call", "Anna"), Remove))
        assertEquals(none, resolve(notification(pkg, 5, "msg", "Anna", "hi"), Remove))
    }

    @Test
    fun telegramCountersAndCallerFromText() {
        val pkg = Packages.TELEGRAM_PACKAGE_NAME
        assertEquals(Message to listOf("Anna"), resolve(notification(pkg, 6, "msg", "Anna", "hi")))
        // A trailing counter gives two names: "Family (b) (12)" yields the title with "(12)" cut
        // off, keeping its trailing space as "Family (b) ", and the full title. A stored name can
        // then match either form.
        assertEquals(Message to listOf("Family (b) ", "Family (b) (12)"), resolve(notification(pkg, 6, "msg", "Family (b) (12)")))
        // "(x)" is not a number, so nothing is cut and only one name comes back.
        assertEquals(Message to listOf("Anna (x)"), resolve(notification(pkg, 6, "msg", "Anna (x)")))
        // A counter followed by more text is not trailing, so the title stays whole. Id 201 with
        // category "msg" is still a message, not a call.
        assertEquals(Message to listOf("Anna (2)\nBob"), resolve(notification(pkg, 201, "msg", "Anna (2)\nBob")))
        // Telegram calls carry "Telegram" as their title and the caller in the text. Id 202 with
        // category "call" rings and id 201 is answered; removals give declined and finished.
        assertEquals(CallStarted to listOf("Anna"), resolve(notification(pkg, 202, "call", "Telegram", "Anna")))
        assertEquals(CallAnswered to listOf("Anna"), resolve(notification(pkg, 201, null, "Telegram", "Anna")))
        assertEquals(CallDeclined to listOf("Anna"), resolve(notification(pkg, 202, "call", "Telegram", "Anna"), Remove))
        assertEquals(CallFinished to listOf("Anna"), resolve(notification(pkg, 201, "status", "Telegram", "Anna"), Remove))
        // Ringing needs the call category and a text; a removed message is nothing.
        assertEquals(none, resolve(notification(pkg, 202, null, "Telegram", "Anna")))
        // A call with no text names nobody and gives none.
        assertEquals(none, resolve(notification(pkg, 202, "call", "Anna")))
        assertEquals(none, resolve(notification(pkg, 6, "msg", "Anna"), Remove))
    }

    @Test
    fun vkontakteSocialMessagesAndCallsByContentIntent() {
        val pkg = Packages.VKONTAKTE_PACKAGE_NAME
        assertEquals(Message to listOf("Anna"), resolve(notification(pkg, 8, "social", "\u200EAnna\u200E")))
        assertEquals(Message to listOf("\u200EA"), resolve(notification(pkg, 8, "social", "\u200EA")))
        assertEquals(CallStarted to listOf("Anna"), resolve(notification(pkg, 12000, "call", "VK", "Anna")))
        // A content intent makes a posted call count as answered, and then no name is reported
        // even though the text holds one.
        assertEquals(CallAnswered to emptyList<String>(), resolve(notification(pkg, 12000, "call", "VK", "Anna", contentIntent = true)))
        // Removed with a content intent the call is declined, without one finished; neither names anyone.
        assertEquals(CallDeclined to emptyList<String>(), resolve(notification(pkg, 12000, "call", contentIntent = true), Remove))
        assertEquals(CallFinished to emptyList<String>(), resolve(notification(pkg, 12000, "call"), Remove))
        // Messages are "social", not "msg"; calls need id 12000 and ringing needs a text.
        assertEquals(none, resolve(notification(pkg, 8, "msg", "Anna")))
        // Id 12001 is not a call id.
        assertEquals(none, resolve(notification(pkg, 12001, "call", "VK", "Anna")))
        // A ringing call without text gives none.
        assertEquals(none, resolve(notification(pkg, 12000, "call", "VK")))
        assertEquals(none, resolve(notification(pkg, 8, "social", "Anna"), Remove))
    }
}
