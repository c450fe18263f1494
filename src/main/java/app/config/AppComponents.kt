/*
 * Keeps one process-wide container of app services built from the application context; refresh
 * replaces only the session repository, while the preferences and the card repository stay the
 * same for the life of the instance.
 */
package app.config

import android.content.Context
import app.dialogs.AppPreferences
import app.network.ECardRepository
import app.network.RedteaGoRepository

class AppComponents private constructor(ctx: Context) {
    private val context = ctx.applicationContext

    val preferences: AppPreferences = AppPreferences
    var sessionStore: RedteaGoRepository = RedteaGoRepository(context)
    val eCardRepository: ECardRepository = ECardRepository(context)

    /** Rebuilds the repository, so it picks up the current environment. */
    fun refresh() {
        sessionStore = RedteaGoRepository(context)
    }

    companion object {
        @Volatile
        private var instance: AppComponents? = null
        
        fun getInstance(context: Context): AppComponents {
            return instance ?: synchronized(AppComponents::class.java) {
                // The second check inside the lock stops two threads from each creating an
                // instance; any context passed after the first call is ignored.
                instance ?: AppComponents(context).also { instance = it }
            }
        }
    }
}
