package app.config

import android.content.Context
import app.network.AppDatabase
import app.network.AppPreferences
import app.network.SessionRepository

class AppComponents private constructor(context: Context) {

    val preferences: AppPreferences = AppPreferences(context)
    val sessionStore: SessionRepository = SessionRepository(context)
    val database: AppDatabase = AppDatabase(context)
    
    companion object {
        @Volatile
        private var instance: AppComponents? = null
        
        // The volatile read skips the lock once the instance exists. The second check inside the
        // lock stops two threads from both constructing it. Only the first caller's context is
        // ever used.
        fun getInstance(context: Context): AppComponents {
            return instance ?: synchronized(AppComponents::class.java) {
                instance ?: AppComponents(context).also { instance = it }
            }
        }
    }
}
