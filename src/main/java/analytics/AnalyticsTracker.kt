package analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import logging.AppLogger

/**
 * Push tracking: logs each push message received and the extras a screen is opened with (a tapped
 * notification hands its data to MainActivity as extras). The push-analytics SDK it once fed is
 * unknown, so the log is the record.
 */
object AnalyticsTracker {
    private const val TAG = "AnalyticsTracker"

    @Suppress("DEPRECATION")
    fun trackExtras(context: Context, extras: Bundle?) {
        if (extras == null || extras.isEmpty) {
            return
        }
        val values = extras.keySet().joinToString(", ") { key -> "$key=${extras.get(key)}" }
        AppLogger.info(TAG, "opened ${context.javaClass.simpleName} with $values")
    }

    fun handleMessage(context: Context, message: RemoteMessage?) {
        if (message == null) {
            return
        }
        val notification = message.notification
        AppLogger.info(TAG, "push to ${context.packageName}: title=${notification?.title}, body=${notification?.body}, data=${message.data}")
    }
}
