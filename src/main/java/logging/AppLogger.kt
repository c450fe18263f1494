/*
 * Gives each log level several names; every one passes its tag and message unchanged to
 * android.util.Log at that level, so the names differ only in spelling.
 */
package logging

import android.util.Log

/** The app's one logger; every call hands on to android.util.Log. */
object AppLogger {
    /**
     * Lets Java code reach the object through AppLogger.getInstance().
     */
    @JvmStatic val instance: AppLogger get() = this

    @JvmStatic fun log(tag: String, msg: String) { Log.d(tag, msg) }
    @JvmStatic fun d(tag: String, msg: String) { Log.d(tag, msg) }
    @JvmStatic fun debug(tag: String, msg: String) { Log.d(tag, msg) }
    @JvmStatic fun info(tag: String, msg: String) { Log.i(tag, msg) }
    @JvmStatic fun w(tag: String, msg: String) { Log.w(tag, msg) }
    @JvmStatic fun warn(tag: String, msg: String) { Log.w(tag, msg) }
    /**
     * From Java, the two-argument form passes a null throwable.
     */
    @JvmStatic @JvmOverloads fun e(tag: String, msg: String, t: Throwable? = null) { Log.e(tag, msg, t) }
    @JvmStatic @JvmOverloads fun error(tag: String, msg: String, t: Throwable? = null) { Log.e(tag, msg, t) }
    @JvmStatic @JvmOverloads fun logError(tag: String, msg: String, t: Throwable? = null) { Log.e(tag, msg, t) }
}
