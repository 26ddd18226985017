package co.oblatia.android.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import timber.log.Timber

/**
 * Registered by PlayerNotificationService for the player notification's rewind action. The
 * player notification manager does the rewind itself; this receiver only logs the action.
 */
class NotificationBroadCastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Timber.d("notification action: ${intent.action}")
    }
}
