/*
 * Polls the system every 500 ms on a single background thread for processes in the not-responding
 * state. A report is saved when this app's uid is listed and the main thread's stack counts as
 * SDK-related. AnrReporter later uploads these saved reports. lastReportedStack stops the same
 * stack from being saved on each poll during one hang.
 */
package diagnostics.anr

import android.app.ActivityManager
import android.content.Context
import android.os.Looper
import android.os.Process
import com.facebook.FacebookSdk
import com.facebook.internal.instrument.InstrumentUtility
import com.facebook.internal.instrument.InstrumentData
import com.facebook.internal.instrument.crashshield.CrashShieldHandler
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object AnrWatcher {

    /**
     * Compared with each error entry so that entries for other apps are ignored.
     */
    private val uid = Process.myUid()

    private val scheduler = Executors.newSingleThreadScheduledExecutor()

    /**
     * Starts as "", so the first real stack always differs; it changes only when a report is
     * saved.
     */
    private var lastReportedStack: String? = ""

    private val checkTask = Runnable { checkAnr() }

    private fun checkAnr() {
        if (CrashShieldHandler.isObjectCrashing(AnrWatcher::class.java)) return
        try {
            val activityManager = FacebookSdk.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            checkProcessErrors(activityManager)
        } catch (_: Exception) {
        } catch (e: Throwable) {
            CrashShieldHandler.handleThrowable(e, AnrWatcher::class.java)
        }
    }

    @JvmStatic
    fun checkProcessErrors(activityManager: ActivityManager?) {
        if (CrashShieldHandler.isObjectCrashing(AnrWatcher::class.java)) return
        try {
            // A null manager or a null error list means nothing is checked on this tick.
            activityManager?.processesInErrorState?.forEach { error ->
                if (error.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING && error.uid == uid) {
                    val mainThread = Looper.getMainLooper().thread
                    val stack = InstrumentUtility.getStackTrace(mainThread)
                    // Identical stacks across ticks of one ANR produce a single saved report.
                    if (stack != lastReportedStack && InstrumentUtility.isSDKRelatedThread(mainThread)) {
                        lastReportedStack = stack
                        InstrumentData.Builder.build(error.shortMsg, stack).save()
                    }
                }
            }
        } catch (e: Throwable) {
            CrashShieldHandler.handleThrowable(e, AnrWatcher::class.java)
        }
    }

    @JvmStatic
    fun start() {
        if (CrashShieldHandler.isObjectCrashing(AnrWatcher::class.java)) return
        try {
            // With an initial delay of zero, the first check runs at once.
            scheduler.scheduleAtFixedRate(checkTask, 0, 500, TimeUnit.MILLISECONDS)
        } catch (e: Throwable) {
            CrashShieldHandler.handleThrowable(e, AnrWatcher::class.java)
        }
    }
}
