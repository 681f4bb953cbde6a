/*
 * Both a first launch and a relaunch of the running activity hand the intent's chat_key to
 * clearMergedMessage; a missing extra is passed as an empty string, never null.
 */
package com.selrovik.aerolink

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * The activity that a message notification's tap and its Answer and Mute buttons open. The chat
 * screens are not part of this code; opening a chat here resets its merged notification.
 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        clearOpenedChat(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent returning the newest intent rather than the one that first created the
        // activity.
        setIntent(intent)
        clearOpenedChat(intent)
    }

    private fun clearOpenedChat(intent: Intent) {
        AeroLinkNotificationServiceExtension.clearMergedMessage(this, intent.getStringExtra("chat_key").orEmpty())
    }
}
