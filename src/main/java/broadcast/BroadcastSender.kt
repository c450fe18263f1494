package broadcast

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/** Sends in-app broadcasts through the LocalBroadcastManager that MainActivity registers its receiver with. */
class BroadcastSender private constructor(private val manager: LocalBroadcastManager) {

    fun sendBroadcast(intent: Intent): Boolean {
        return manager.sendBroadcast(intent)
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context): BroadcastSender {
            return BroadcastSender(LocalBroadcastManager.getInstance(context))
        }
    }
}
