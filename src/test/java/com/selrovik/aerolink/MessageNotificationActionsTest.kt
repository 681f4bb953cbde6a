/*
 * Robolectric tests that fire a chat notification's content, action and delete intents and then
 * check, by posting another message, whether the merged count restarted at 1.
 */
package com.selrovik.aerolink

import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.os.Looper
import com.selrovik.aerolink.PushExample.Companion.context
import com.selrovik.aerolink.PushExample.Companion.deliver
import com.selrovik.aerolink.PushExample.Companion.message
import com.selrovik.aerolink.PushExample.Companion.posted
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessageNotificationActionsTest {

    /**
     * Numbers event keys so every message is new and none is dropped as a repeat.
     */
    private var event = 0

    /** Delivers one more message to the chat and returns the count its notification shows. */
    private fun nextMessage(chatKey: String = "chat-7"): Int {
        deliver(message("ev-${++event}", chatKey = chatKey))
        return posted(chatKey)!!.number
    }

    private fun send(intent: PendingIntent) {
        intent.send()
        // The broadcast is handled on the main looper, so it must be run before anything is
        // asserted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Takes one recorded activity start, or null when none is left.
     */
    private fun nextStartedActivity(): Intent? = shadowOf(context as Application).nextStartedActivity

    @Test
    fun tapOpensTheChatAndResetsIt() {
        nextMessage()
        nextMessage()
        send(posted()!!.contentIntent)
        val opened = nextStartedActivity()!!
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        // message gives no sender_id, so the link has no otherUserId.
        assertEquals("engineerlogbook://app.example/chat1MessagesSingleConv?chatKey=chat-7", opened.dataString)

        val activity = Robolectric.buildActivity(MainActivity::class.java, opened).create()
        // Creating the activity with the tap intent reset the chat, so the next message starts a
        // new count.
        assertEquals(1, nextMessage())
        nextMessage()
        activity.newIntent(opened)
        assertEquals(1, nextMessage())
    }

    @Test
    fun buttonsCancelAndResetTheChatAndSwipeAwayResetsItAlone() {
        nextMessage()
        // Action 1 is Mark as read: it cancels and resets but starts nothing.
        send(posted()!!.actions[1].actionIntent)
        assertNull(posted())
        assertNull(nextStartedActivity())
        assertEquals(1, nextMessage())

        for ((index, action) in listOf(0 to "message_open_chat", 2 to "message_open_mute")) {
            nextMessage()
            send(posted()!!.actions[index].actionIntent)
            assertNull(posted())
            val opened = nextStartedActivity()!!
            assertEquals(MainActivity::class.java.name, opened.component!!.className)
            assertEquals(action, opened.getStringExtra("action"))
            assertEquals("chat-7", opened.getStringExtra("chat_key"))
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
            assertEquals(1, nextMessage())
        }

        nextMessage("chat-8")
        nextMessage()
        // Swipe-away resets only chat-7; chat-8 keeps counting to 2.
        send(posted()!!.deleteIntent)
        assertEquals(1, nextMessage())
        assertEquals(2, nextMessage("chat-8"))
    }
}
