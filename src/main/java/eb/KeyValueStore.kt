package eb

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's cache store: string values under string keys, kept in one SharedPreferences file.
 */
class KeyValueStore private constructor(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("app_cache", Context.MODE_PRIVATE)

    fun get(key: String): String? = prefs.getString(key, null)

    fun set(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    companion object {
        /** A light wrapper: Android itself keeps one SharedPreferences instance per file. */
        fun getInstance(context: Context): KeyValueStore = KeyValueStore(context)
    }
}
