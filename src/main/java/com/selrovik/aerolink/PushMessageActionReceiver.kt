/*
 * Each broadcast first resets the chat named by chat_key, then the action extra picks what else
 * happens: mark-read only cancels, the two open actions cancel and start MainActivity, and any
 * other value, including none, stops after the reset.
 */
package com.selrovik.aerolink

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives a message notification's buttons and its swipe-away. Every action resets the chat's
 * merged notification; the buttons also cancel it, and Answer and Mute open the app.
 */
class PushMessageActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        AeroLinkNotificationServiceExtension.clearMergedMessage(context, intent.getStringExtra("chat_key").orEmpty())
        when (intent.getStringExtra("action")) {
            "message_mark_read" -> cancelNotification(context, intent)
            "message_open_chat", "message_open_mute" -> {
                cancelNotification(context, intent)
                // putExtras copies every extra, so MainActivity still sees chat_key and action;
                // NEW_TASK is needed to start an activity from a receiver's context.
                context.startActivity(
                    Intent(context, MainActivity::class.java)
                        .putExtras(intent)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
    }

    private fun cancelNotification(context: Context, intent: Intent) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A missing notification_id falls back to 0.
        notificationManager.cancel(intent.getIntExtra("notification_id", 0))
    }
}
