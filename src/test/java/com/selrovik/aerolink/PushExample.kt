/*
 * A manual runner, started with -Dpush, that turns push JSON files into posts through the
 * registered extension and prints each result. The companion holds the helpers the tests share:
 * the application context, the notification manager, lookup by chat key, builders for pushes and
 * chat messages, and deliver, which mimics OneSignal calling the extension. Within one run the
 * notification manager and stored records carry from file to file, so later files merge with
 * earlier ones.
 */
package com.selrovik.aerolink

import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import com.onesignal.core.internal.time.impl.Time
import com.onesignal.notifications.INotificationServiceExtension
import com.onesignal.notifications.internal.Notification
import com.onesignal.notifications.internal.NotificationReceivedEvent
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays OneSignal's part, which cannot run here: each push file given in -Dpush (comma-separated,
 * OneSignal's data shape) is delivered in order to the extension that the manifest names, under
 * Robolectric, and what the app posted is printed. Not a test: its name keeps it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
class PushExample {

    @Test
    fun deliverPushFiles() {
        // Blank entries, as from an unset property or stray commas, are skipped.
        System.getProperty("push").orEmpty().split(",").filter { it.isNotBlank() }.forEach { path ->
            val before = notificationManager().activeNotifications.associate { it.id to it.notification }
            if (!deliver(JSONObject(File(path).readText()))) {
                println("$path: no preventDefault, OneSignal would show its own notification")
                return@forEach
            }
            // Reports a notification when its id is new or its object is not the one in the
            // snapshot, so a merged repost of an existing chat is still printed.
            notificationManager().activeNotifications.filter { before[it.id] !== it.notification }.forEach {
                val n = it.notification
                val extras = n.extras
                println("$path: posted id ${it.id} on channel ${n.channelId}")
                println("  title: ${extras.getCharSequence("android.title")}")
                println("  text: ${extras.getCharSequence("android.text")}")
                extras.getCharSequenceArray("android.textLines")?.forEach { line -> println("  line: $line") }
                extras.getCharSequence("android.summaryText")?.let { summary -> println("  summary: $summary") }
                println("  number: ${n.number}")
                println("  large icon: ${n.getLargeIcon().bitmap.let { b -> "${b.width}x${b.height}" }}")
                println("  actions: ${n.actions.joinToString { action -> action.title }}")
                println("  tap: ${shadowOf(n.contentIntent).savedIntent.data}")
            }
        }
    }

    companion object {
        /**
         * A getter, so each use reads the application of the test now running.
         */
        val context: Context get() = RuntimeEnvironment.getApplication()

        fun notificationManager() = context.getSystemService(NotificationManager::class.java)!!

        /** What is posted for a chat, under the id that the chat key gives. */
        fun posted(chatKey: String = "chat-7"): android.app.Notification? =
            shadowOf(notificationManager()).getNotification(Math.abs(chatKey.hashCode()))

        /** A push in OneSignal's data shape; data goes into custom.a. */
        fun push(title: String, body: String, data: JSONObject?): JSONObject =
            JSONObject().put("title", title).put("alert", body)
                .put("custom", JSONObject().put("i", "onesignal-id").putOpt("a", data))

        /** A chat message from Sam Lee; extra goes into its additional data. */
        fun message(eventKey: String, body: String = "Hi", chatKey: String = "chat-7", vararg extra: Pair<String, String>) =
            push("New message from Sam Lee", body, JSONObject().put("push_type", "message").put("chat_key", chatKey)
                .put("event_key", eventKey).apply { extra.forEach { put(it.first, it.second) } })

        /**
         * Does what OneSignal does with a push: builds its Notification and event, creates the
         * extension that the manifest's meta-data names and calls it. True if it called preventDefault.
         */
        fun deliver(push: JSONObject): Boolean {
            // Wraps the push in the event the extension receives; Time() supplies a real clock.
            val event = NotificationReceivedEvent(context, Notification(push, Time()))
            val metaData = context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
            // The class comes from the manifest's meta-data, so the registration itself is
            // exercised, not just the class.
            val extension = Class.forName(metaData.getString("com.onesignal.NotificationServiceExtension")!!)
                .getDeclaredConstructor().newInstance() as INotificationServiceExtension
            extension.onNotificationReceived(event)
            // preventDefault is how the extension claims a push; without it OneSignal would show
            // its own notification.
            return event.isPreventDefault
        }
    }
}
