package com.galdenor.whatsdeleted.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the broadcast that the listener service sends when its task is removed, and starts the
 * service again.
 */
class Restarter : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        context.startService(Intent(context, NotificationListenerExampleService::class.java))
    }
}
