/*
 * Routes log calls to android.util.Log, prefixing every tag with a fixed string and gating all
 * output on logLevel.
 */
package app.util2;

import android.util.Log;

public class LogUtil {
    /**
     * Only whether the level is above zero matters; setting it to 0 or below silences every method
     * here, while getTag still works.
     */
    private static int logLevel = 3;

    public static String getTag(String tag) {
        return "EasyESIM_" + tag;
    }

    private static boolean isLoggable() {
        return logLevel > 0;
    }

    public static void info(String mdl, String msg) {
        if (isLoggable()) {
            Log.i(getTag(mdl), msg);
        }
    }

    public static void debug(String mdl, String msg) {
        if (isLoggable()) {
            Log.d(getTag(mdl), msg);
        }
    }

    public static void warn(String mdl, String msg) {
        if (isLoggable()) {
            Log.w(getTag(mdl), msg);
        }
    }

    public static void error(String mdl, String msg) {
        if (isLoggable()) {
            Log.e(getTag(mdl), msg);
        }
    }

    public static void errorWithStack(String mdl, String msg, Throwable t) {
        if (isLoggable()) {
            Log.e(getTag(mdl), msg + ":\n" + Log.getStackTraceString(t));
        }
    }
}
