/*
 * Intercepts OneSignal pushes whose additional data marks them as chat messages, stops the SDK's
 * default display, and posts its own notification instead. Each message body is merged into a
 * per-chat record in SharedPreferences, so repeated pushes for one chat update a single
 * notification that shows a count and up to five recent lines. The notification opens MainActivity
 * through a deep link and sends answer, mark-read, mute and dismiss broadcasts to
 * PushMessageActionReceiver, and all of these intents carry the same payload extras. The avatar is
 * fetched over HTTP with short timeouts and circle-cropped, or drawn from the sender's initials
 * when that fails. The companion's clearMergedMessage deletes a chat's merged record and finds it
 * through the same key scheme that rememberMergedMessage writes with.
 */
package com.selrovik.aerolink

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.net.Uri
import android.os.Build

import androidx.annotation.Keep
import androidx.core.app.NotificationCompat

import com.onesignal.notifications.INotificationReceivedEvent
import com.onesignal.notifications.INotificationServiceExtension

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.math.roundToInt

import org.json.JSONArray
import org.json.JSONObject

@Keep
class AeroLinkNotificationServiceExtension : INotificationServiceExtension {

    /**
     * Only payloads whose push_type is "message", in any letter case, and that carry a non-blank
     * chat_key are handled here. Any other payload returns before preventDefault, so the SDK's
     * default display still applies. Notification fields are read through callAny reflection, so a
     * missing getter yields null rather than throwing.
     */
    override fun onNotificationReceived(event: INotificationReceivedEvent) {
        val notification = event.notification
        val payload = callAny(notification, "getAdditionalData") as? JSONObject ?: return
        val type = payload.optString("push_type").lowercase(Locale.ROOT)
        if (type != "message") return

        // The context is taken from the event first and then from the notification. If neither
        // provides one, nothing can be built and the push is left to default handling.
        val context = callAny(event, "getContext") as? Context
            ?: callAny(notification, "getContext") as? Context
            ?: return
        val chatKey = payload.optString("chat_key").trim()
        if (chatKey.isBlank()) return

        // preventDefault comes after every early return, so a push that this code cannot show
        // still appears through the default path.
        event.preventDefault()
        showMessageNotification(
            context = context.applicationContext,
            title = callString(notification, "getTitle").ifBlank { "New message" },
            body = callString(notification, "getBody").ifBlank { "Open conversation to read the new message." },
            payload = payload
        )
    }

    private fun showMessageNotification(
        context: Context,
        title: String,
        body: String,
        payload: JSONObject
    ) {
        // On API 26 and above a channel must exist before notify. Creating a channel whose id
        // already exists does not reset the user's settings, so this is safe to run on every
        // message.
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "aerolink_messages",
                "AeroLink messages",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Message notifications and quick actions"
                enableLights(true)
                lightColor = Color.rgb(15, 159, 154)
            }
            notificationManager.createNotificationChannel(channel)
        }

        val chatKey = payload.optString("chat_key").trim()
        // The id is the absolute hash of the chat key, so every message in one chat replaces the
        // same notification. The content PendingIntent also uses this id as its request code, so
        // it is reused per chat and its extras are refreshed through FLAG_UPDATE_CURRENT.
        val notificationId = Math.abs(chatKey.ifBlank { payload.optString("event_key") }.hashCode())
        // This must run before the texts are built, because the merged count decides between a
        // single preview and the inbox layout.
        val mergedState = rememberMergedMessage(
            context = context,
            chatKey = chatKey,
            eventKey = payload.optString("event_key"),
            body = body
        )
        // CLEAR_TOP together with SINGLE_TOP lets an existing MainActivity at the top receive the
        // deep link instead of a new instance being stacked on it.
        val openIntent = Intent(context, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            data = messageDeepLink(payload)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            putPayloadExtras(this, payload, notificationId)
        }
        val openPendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            openIntent,
            pendingIntentFlags()
        )
        val isGroup = isGroupMessage(payload)
        // Example: the title "New message from Team Lead" gives "Team Lead". A title without that
        // prefix is kept whole, because substringAfter returns the original string when the
        // delimiter is missing.
        val fallbackSender = title.substringAfter("New message from ").trim().ifBlank { "AeroLink" }
        val senderName = payload.optString("sender_name").ifBlank { fallbackSender }
        // A group title falls back from chat_name to the full title and then to "Group message". A
        // direct chat is titled by the sender name.
        val shortTitle = if (isGroup) {
            payload.optString("chat_name").ifBlank { title.ifBlank { "Group message" } }
        } else {
            senderName
        }
        val previewText = if (mergedState.count > 1) {
            "${mergedState.count} new messages"
        } else {
            messagePreview(body.ifBlank { "Open conversation to read the new message." })
        }

        val senderAvatarUrl = payload.optString("sender_avatar_url")
        val avatar = loadAvatarBitmap(senderAvatarUrl) ?: initialsBitmap(senderName)
        // Each inbox line is shortened by messagePreview. Stored lines are capped at five while
        // the count is not, so seven merged messages show the last five lines with the summary "7
        // new messages".
        val style = if (mergedState.count > 1) {
            NotificationCompat.InboxStyle().also { inbox ->
                mergedState.lines.forEach { inbox.addLine(messagePreview(it)) }
                inbox.setBigContentTitle(shortTitle)
                inbox.setSummaryText("${mergedState.count} new messages")
            }
        } else {
            NotificationCompat.BigTextStyle().bigText(expandedMessageText(body.ifBlank { "Open conversation to read the new message." }))
        }

        // setNumber carries the merged count. The delete intent and the three actions differ only
        // in their action string, and actionPendingIntent gives each one its own request code so
        // they do not overwrite one another.
        val notification = NotificationCompat.Builder(context, "aerolink_messages")
            .setSmallIcon(R.drawable.ic_stat_message)
            .setColor(Color.rgb(15, 159, 154))
            .setLargeIcon(avatar)
            .setContentTitle(shortTitle)
            .setContentText(previewText)
            .setStyle(style)
            .setNumber(mergedState.count)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(openPendingIntent)
            .setDeleteIntent(actionPendingIntent(context, payload, notificationId, "message_notification_dismissed", 0))
            .addAction(0, "Answer", actionPendingIntent(context, payload, notificationId, "message_open_chat", 0))
            .addAction(0, "Mark as read", actionPendingIntent(context, payload, notificationId, "message_mark_read", 0))
            .addAction(0, "Mute", actionPendingIntent(context, payload, notificationId, "message_open_mute", 0))
            .build()

        notificationManager.notify(notificationId, notification)
    }

    /**
     * Adds a message to the chat's stored merge state and returns the updated count and recent
     * lines. Example: a stored count of 5 with lines a to e, plus a new event f, gives lines b to
     * f and a count of 6. A repeated event key leaves the count and lines unchanged, but the
     * record is still rewritten. A blank chat key returns a count of 1 without touching storage.
     */
    private fun rememberMergedMessage(
        context: Context,
        chatKey: String,
        eventKey: String,
        body: String
    ): MergedMessageState {
        val cleanChatKey = chatKey.trim()
        val cleanEventKey = eventKey.trim()
        // Whitespace runs are collapsed so each stored line stays on one line, and an empty body
        // is stored as "New message".
        val cleanBody = body.replace(Regex("\\s+"), " ").trim().ifBlank { "New message" }
        if (cleanChatKey.isBlank()) return MergedMessageState(1, listOf(cleanBody))

        val prefs = context.getSharedPreferences(MERGED_MESSAGES_PREFS, Context.MODE_PRIVATE)
        val key = prefsKey(cleanChatKey)
        val previous = parseMergedRecord(prefs, key)
        val eventKeys = previous.eventKeys.toMutableList()
        val lines = previous.lines.toMutableList()
        // A blank event key is never treated as a duplicate, so every such message is counted and
        // added.
        val isDuplicate = cleanEventKey.isNotBlank() && eventKeys.contains(cleanEventKey)
        if (!isDuplicate) {
            if (cleanEventKey.isNotBlank()) eventKeys.add(cleanEventKey)
            lines.add(cleanBody)
        }
        // Both lists are trimmed from their oldest end, each on its own, so duplicate detection
        // covers only the five most recent event keys.
        while (eventKeys.size > MAX_MERGED_LINES) eventKeys.removeAt(0)
        while (lines.size > MAX_MERGED_LINES) lines.removeAt(0)

        // coerceAtLeast keeps the count from falling below the number of stored lines. Example: a
        // record with three lines but no count field reads as 0, becomes 0 + 1, and is raised to
        // the line count.
        val nextCount = (previous.count + if (isDuplicate) 0 else 1).coerceAtLeast(lines.size)
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so
        // the next push in the same process reads the new record.
        prefs.edit()
            .putString(
                key,
                JSONObject()
                    .put("count", nextCount)
                    .put("event_keys", JSONArray(eventKeys))
                    .put("lines", JSONArray(lines))
                    .toString()
            )
            .apply()
        return MergedMessageState(nextCount, lines)
    }

    /**
     * A missing or unparsable record reads as empty, so a corrupt entry restarts the merge at a
     * count of 1 instead of throwing.
     */
    private fun parseMergedRecord(prefs: SharedPreferences, key: String): MergedRecord {
        val raw = prefs.getString(key, null) ?: return MergedRecord(0, emptyList(), emptyList())
        return try {
            val json = JSONObject(raw)
            MergedRecord(
                count = json.optInt("count", 0),
                eventKeys = json.optJSONArray("event_keys").toStringList(),
                lines = json.optJSONArray("lines").toStringList()
            )
        } catch (_: Exception) {
            MergedRecord(0, emptyList(), emptyList())
        }
    }

    /**
     * A null array gives an empty list, and entries are trimmed with blank ones dropped.
     */
    private fun JSONArray?.toStringList(): List<String> {
        if (this == null) return emptyList()
        return buildList {
            for (index in 0 until length()) {
                val entry = optString(index).trim()
                if (entry.isNotBlank()) add(entry)
            }
        }
    }

    /**
     * The same test selects both the notification title and the deep-link path.
     */
    private fun isGroupMessage(payload: JSONObject): Boolean =
        payload.optString("source").lowercase(Locale.ROOT) == "messages_group" ||
            payload.optString("message_group_id").isNotBlank()

    /**
     * Group links carry the chat id, the group name and message_group_id as targetMessageId.
     * Direct links carry the chat key, sender id, sender name and chat id.
     */
    private fun messageDeepLink(payload: JSONObject): Uri {
        val isGroup = isGroupMessage(payload)
        return Uri.Builder()
            .scheme("engineerlogbook")
            .authority("app.example")
            .path(if (isGroup) "chat1MessagesGroup" else "chat1MessagesSingleConv")
            .apply {
                if (isGroup) {
                    appendIfPresent("chatId", payload.optString("chat_id"))
                    appendIfPresent("groupname", payload.optString("chat_name"))
                    appendIfPresent("targetMessageId", payload.optString("message_group_id"))
                } else {
                    appendIfPresent("chatKey", payload.optString("chat_key"))
                    appendIfPresent("otherUserId", payload.optString("sender_id"))
                    appendIfPresent("chatName", payload.optString("sender_name"))
                    appendIfPresent("chatId", payload.optString("chat_id"))
                }
            }
            .build()
    }

    private fun Uri.Builder.appendIfPresent(key: String, value: String) {
        val clean = value.trim()
        // optString turns numbers into text, so a numeric zero id arrives as "0" and is omitted
        // like a blank value.
        if (clean.isNotBlank() && clean != "0") appendQueryParameter(key, clean)
    }

    private fun actionPendingIntent(
        context: Context,
        payload: JSONObject,
        notificationId: Int,
        action: String,
        silenceHours: Int
    ): PendingIntent {
        val intent = Intent(context, PushMessageActionReceiver::class.java).apply {
            putExtra("action", action)
            putExtra("silence_hours", silenceHours)
            putPayloadExtras(this, payload, notificationId)
        }
        // The request code hashes event_key together with the action, so the four intents of one
        // notification remain separate PendingIntents. Two pushes with the same event_key and
        // action share one PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras.
        return PendingIntent.getBroadcast(
            context,
            Math.abs("${payload.optString("event_key")}:$action".hashCode()),
            intent,
            pendingIntentFlags()
        )
    }

    /**
     * The content intent and every action intent carry these same extras. The payload's own
     * notification_id goes under app_notification_id because notification_id already holds the
     * system id.
     */
    private fun putPayloadExtras(intent: Intent, payload: JSONObject, notificationId: Int) {
        intent.putExtra("notification_id", notificationId)
        intent.putExtra("recipient_user_id", payload.optString("recipient_user_id"))
        intent.putExtra("event_key", payload.optString("event_key"))
        intent.putExtra("chat_key", payload.optString("chat_key"))
        intent.putExtra("chat_id", payload.optString("chat_id"))
        intent.putExtra("sender_id", payload.optString("sender_id"))
        intent.putExtra("sender_name", payload.optString("sender_name"))
        intent.putExtra("source", payload.optString("source"))
        intent.putExtra("message_group_id", payload.optString("message_group_id"))
        intent.putExtra("chat_name", payload.optString("chat_name"))
        intent.putExtra("app_notification_id", payload.optString("notification_id"))
    }

    /**
     * Example: a 200-character body becomes its first 117 characters, with trailing spaces
     * removed, plus "...", so at most 120 characters. Bodies of 118 characters or fewer are
     * returned unchanged.
     */
    private fun messagePreview(value: String): String {
        val clean = value.replace(Regex("\\s+"), " ").trim()
        return if (clean.length <= 118) clean else clean.take(117).trimEnd() + "..."
    }

    /**
     * Works the same way as messagePreview with a limit of 700, so a long body yields at most 702
     * characters.
     */
    private fun expandedMessageText(value: String): String {
        val clean = value.replace(Regex("\\s+"), " ").trim()
        return if (clean.length <= 700) clean else clean.take(699).trimEnd() + "..."
    }

    /**
     * Only http and https URLs are fetched. The connection blocks the calling thread for at most
     * about 1200 ms to connect and 1200 ms per read. Any exception, a timeout included, or an
     * undecodable stream returns null, so the caller falls back to initials.
     */
    private fun loadAvatarBitmap(url: String): Bitmap? {
        val cleanUrl = url.trim()
        if (!cleanUrl.startsWith("http://") && !cleanUrl.startsWith("https://")) return null
        return try {
            val connection = (URL(cleanUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = 1200
                readTimeout = 1200
                doInput = true
            }
            try {
                connection.inputStream.use { stream ->
                    BitmapFactory.decodeStream(stream)?.let { bitmap ->
                        // The shorter side becomes 96 and the ratio stays, so circleCrop takes the centred square.
                        val scale = 96f / minOf(bitmap.width, bitmap.height)
                        // Example: a 200 by 100 image gives a scale of 0.96 and becomes 192 by 96.
                        val scaled = Bitmap.createScaledBitmap(
                            bitmap, (bitmap.width * scale).roundToInt(), (bitmap.height * scale).roundToInt(), true
                        )
                        circleCrop(scaled)
                    }
                }
            } finally {
                connection.disconnect()
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Draws a white disc first so that transparent pixels show white. The canvas is then clipped
     * to the same circle and the centred square is drawn over it. Example: from a 192 by 96 input,
     * size 96 and left 48 take the middle square.
     */
    private fun circleCrop(bitmap: Bitmap): Bitmap {
        val size = minOf(bitmap.width, bitmap.height)
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val source = if (bitmap.width != size || bitmap.height != size) {
            val left = ((bitmap.width - size) / 2).coerceAtLeast(0)
            val top = ((bitmap.height - size) / 2).coerceAtLeast(0)
            Bitmap.createBitmap(bitmap, left, top, size, size)
        } else {
            bitmap
        }
        val radius = size / 2f
        val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
        }
        canvas.drawCircle(radius, radius, radius, backgroundPaint)
        paint.isFilterBitmap = true
        val clipPath = Path().apply {
            addCircle(radius, radius, radius, Path.Direction.CW)
        }
        canvas.clipPath(clipPath)
        canvas.drawBitmap(source, 0f, 0f, paint)
        return output
    }

    /**
     * Builds the initials from the first letters of the first two words, upper-cased. Example:
     * "team lead" gives "TL", and a blank name gives "A". A single letter is drawn at 40 and two
     * letters at 34.
     */
    private fun initialsBitmap(name: String): Bitmap {
        val letters = name
            .split(Regex("\\s+"))
            .filter { it.isNotBlank() }
            .take(2)
            .joinToString("") { it.take(1).uppercase(Locale.ROOT) }
            .ifBlank { "A" }
        val size = 96
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(15, 159, 154)
        }
        val radius = size / 2f
        canvas.drawCircle(radius, radius, radius, paint)
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        textPaint.color = Color.WHITE
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.textSize = if (letters.length > 1) 34f else 40f
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        // Ascent is negative and descent is positive, so subtracting their half-sum from the
        // radius puts the baseline where the glyphs sit vertically centred.
        val y = radius - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(letters, radius, y, textPaint)
        return bitmap
    }

    /**
     * Null results become "", which lets callers apply ifBlank defaults.
     */
    private fun callString(target: Any, method: String): String =
        callAny(target, method)?.toString()?.trim().orEmpty()

    // Invokes a public no-argument method by name via reflection; null when missing or failing.
    private fun callAny(target: Any, method: String): Any? =
        try {
            // javaClass.methods includes inherited public methods, so getters declared on a
            // superclass or an interface implementation are found as well.
            target.javaClass.methods
                .firstOrNull { it.name == method && it.parameterTypes.isEmpty() }
                ?.invoke(target)
        } catch (_: Exception) {
            null
        }

    /**
     * FLAG_UPDATE_CURRENT refreshes the extras of a matching existing PendingIntent.
     * FLAG_IMMUTABLE satisfies the mutability flag that Android 12 and later require.
     */
    private fun pendingIntentFlags(): Int =
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    /**
     * count can exceed lines.size because the stored lines are capped at MAX_MERGED_LINES.
     */
    private data class MergedMessageState(
        val count: Int,
        val lines: List<String>
    )

    /**
     * The stored JSON form of a chat's merge state. eventKeys is used only to skip repeated
     * deliveries.
     */
    private data class MergedRecord(
        val count: Int,
        val eventKeys: List<String>,
        val lines: List<String>
    )

    companion object {
        private const val MERGED_MESSAGES_PREFS = "aerolink_merged_message_notifications"
        private const val MAX_MERGED_LINES = 5

        /**
         * Removing the record makes the next message for the chat start again at a count of 1. The
         * key is trimmed the same way rememberMergedMessage trims it, and a blank key is ignored
         * because no record is ever stored under one.
         */
        fun clearMergedMessage(context: Context, chatKey: String) {
            val cleanChatKey = chatKey.trim()
            if (cleanChatKey.isBlank()) return
            context
                .getSharedPreferences(MERGED_MESSAGES_PREFS, Context.MODE_PRIVATE)
                .edit()
                .remove(prefsKey(cleanChatKey))
                .apply()
        }

        /**
         * The stored key uses the chat key's hash, "chat_" followed by its digits, rather than the
         * raw key.
         */
        private fun prefsKey(chatKey: String): String = "chat_${Math.abs(chatKey.hashCode())}"
    }
}
