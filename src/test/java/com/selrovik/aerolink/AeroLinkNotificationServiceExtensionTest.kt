/*
 * Robolectric tests that push OneSignal-shaped payloads through deliver and read back what the
 * notification manager holds for each chat key. They cover the single post, merging of later
 * messages, group links, avatar download with the initials fallback, pushes the extension
 * declines, and recovery from a corrupt stored record.
 */
package com.selrovik.aerolink

import android.app.Notification
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.selrovik.aerolink.PushExample.Companion.context
import com.selrovik.aerolink.PushExample.Companion.deliver
import com.selrovik.aerolink.PushExample.Companion.message
import com.selrovik.aerolink.PushExample.Companion.notificationManager
import com.selrovik.aerolink.PushExample.Companion.posted
import com.selrovik.aerolink.PushExample.Companion.push
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AeroLinkNotificationServiceExtensionTest {

    private fun Notification.text(key: String) = extras.getCharSequence(key)?.toString()

    /**
     * Samples the large icon at its horizontal centre, a tenth of the way down, where the tests
     * compare it with the initials background colour or a downloaded image's colour.
     */
    private fun Notification.largeIconPixel(): Int = getLargeIcon().bitmap.let { it.getPixel(it.width / 2, it.height / 10) }

    @Test
    fun messagePushBecomesOneChatNotification() {
        // The run of spaces and the newline collapse to single spaces, and with chat_id 0 the tap
        // link is the one-to-one conversation carrying sender_id as otherUserId.
        assertTrue(deliver(message("ev-1", "Are you   still\nthere?", "chat-7", "sender_id" to "42", "chat_id" to "0")))

        val n = posted()!!
        assertEquals("aerolink_messages", n.channelId)
        assertEquals("Sam Lee", n.text(Notification.EXTRA_TITLE))
        assertEquals("Are you still there?", n.text(Notification.EXTRA_TEXT))
        assertEquals("Are you still there?", n.text(Notification.EXTRA_BIG_TEXT))
        // Without sender_avatar_url the icon is drawn, and this teal is the colour the test
        // expects at the sample point.
        assertEquals(Color.rgb(15, 159, 154), n.largeIconPixel())
        assertEquals(listOf("Answer", "Mark as read", "Mute"), n.actions.map { it.title.toString() })
        assertNotNull(n.deleteIntent)
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("engineerlogbook://app.example/chat1MessagesSingleConv?chatKey=chat-7&otherUserId=42", tap.dataString)
    }

    @Test
    fun laterMessagesMergeIntoTheNewestFiveLines() {
        (1..7).forEach { deliver(message("ev-$it", "line $it")) }
        // Repeating event ev-7 must not count again: the total stays 7 and only the newest five
        // lines, 3 to 7, are kept.
        deliver(message("ev-7", "line 7"))

        val n = posted()!!
        assertEquals(1, notificationManager().activeNotifications.size)
        assertEquals("7 new messages", n.text(Notification.EXTRA_TEXT))
        assertEquals("7 new messages", n.text(Notification.EXTRA_SUMMARY_TEXT))
        assertEquals(7, n.number)
        assertArrayEquals((3..7).map { "line $it" }.toTypedArray(),
            n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.map { it.toString() }.toTypedArray())
    }

    @Test
    fun groupMessageIsTitledByTheChatAndLinksToTheGroup() {
        deliver(message("ev-1", "Hi", "group-3", "message_group_id" to "m9", "chat_name" to "Crew", "chat_id" to "3"))

        val n = posted("group-3")!!
        assertEquals("Crew", n.text(Notification.EXTRA_TITLE))
        assertEquals("engineerlogbook://app.example/chat1MessagesGroup?chatId=3&groupname=Crew&targetMessageId=m9",
            shadowOf(n.contentIntent).savedIntent.dataString)
    }

    @Test
    fun avatarIsDownloadedElseInitialsAreDrawn() {
        val red = ByteArrayOutputStream().also {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
                .also { Canvas(it).drawRect(50f, 0f, 150f, 100f, Paint().apply { color = Color.RED }) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // Port 0 lets the system pick a free port, read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/red.png") { it.sendResponseHeaders(200, red.size.toLong()); it.responseBody.use { body -> body.write(red) } }
            start()
        }
        val base = "http://127.0.0.1:${server.address.port}"
        try {
            deliver(message("ev-1", chatKey = "a", extra = arrayOf("sender_avatar_url" to "$base/red.png")))
            // No context matches this path, so the server answers 404 and the extension must fall
            // back to initials.
            deliver(message("ev-1", chatKey = "b", extra = arrayOf("sender_avatar_url" to "$base/missing.png")))
            // An ftp address also ends with the drawn initials.
            deliver(message("ev-1", chatKey = "c", extra = arrayOf("sender_avatar_url" to "ftp://127.0.0.1/red.png")))
        } finally {
            server.stop(0)
        }
        assertEquals(Color.RED, posted("a")!!.largeIconPixel())
        // Red at a tenth of the width means the blue side strips of the 200 by 100 picture were
        // cut away, leaving its red middle square.
        assertEquals(Color.RED, posted("a")!!.getLargeIcon().bitmap.let { it.getPixel(it.width / 10, it.height / 2) })
        assertEquals(Color.rgb(15, 159, 154), posted("b")!!.largeIconPixel())
        assertEquals(Color.rgb(15, 159, 154), posted("c")!!.largeIconPixel())
    }

    @Test
    fun otherPushesAreLeftToOneSignal() {
        // A push_type other than message is declined, so deliver returns false and OneSignal would
        // show the push itself.
        assertFalse(deliver(push("Sale", "10% off", JSONObject().put("push_type", "promo").put("chat_key", "chat-7"))))
        // A blank chat_key is declined even though push_type is present.
        assertFalse(deliver(push("Hi", "Hi", JSONObject().put("push_type", "MESSAGE").put("chat_key", " "))))
        assertFalse(deliver(push("Hi", "Hi", null)))
        assertEquals(0, notificationManager().activeNotifications.size)
    }

    @Test
    fun titleFallbackPreviewCutAndBrokenRecord() {
        // Stores unparseable JSON under the preferences key the extension uses for chat-7, built
        // the same way as the notification id.
        context.getSharedPreferences("aerolink_merged_message_notifications", Context.MODE_PRIVATE).edit()
            .putString("chat_${Math.abs("chat-7".hashCode())}", "{broken").commit()
        // The 116 x's, two spaces and yz test the preview cut; the title lacks the New message
        // from lead.
        deliver(push("Crew news", "x".repeat(116) + "  yz", JSONObject().put("push_type", "message").put("chat_key", "chat-7")))

        val n = posted()!!
        assertEquals("Crew news", n.text(Notification.EXTRA_TITLE))
        assertEquals("x".repeat(116) + "...", n.text(Notification.EXTRA_TEXT))
        // Count 1 shows the broken record was treated as no earlier messages.
        assertEquals(1, n.number)
    }
}
