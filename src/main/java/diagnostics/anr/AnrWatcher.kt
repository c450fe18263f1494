package diagnostics.anr

import android.app.ActivityManager
import android.content.Context
import android.os.Looper
import android.os.Process
import com.facebook.b0_2
import crash.CrashFilter
import crash.CrashReport
import guard.CrashGuard
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object AnrWatcher {

    private val uid = Process.myUid()

    private val scheduler = Executors.newSingleThreadScheduledExecutor()

    private var lastReportedStack: String = ""

    private val checkTask = Runnable { checkAnr() }

    private fun checkAnr() {
        if (CrashGuard.isObjectCrashing(AnrWatcher::class.java)) return
        try {
            val activityManager = b0_2.l().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            checkProcessErrors(activityManager)
        } catch (_: Exception) {
        } catch (e: Throwable) {
            CrashGuard.reportCrash(e, AnrWatcher::class.java)
        }
    }

    @JvmStatic
    fun checkProcessErrors(activityManager: ActivityManager?) {
        if (CrashGuard.isObjectCrashing(AnrWatcher::class.java)) return
        try {
            activityManager?.processesInErrorState?.forEach { error ->
                if (error.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING && error.uid == uid) {
                    val mainThread = Looper.getMainLooper().thread
                    val stack = CrashFilter.getThreadStack(mainThread)
                    if (stack != lastReportedStack && CrashFilter.isReportable(mainThread)) {
                        lastReportedStack = stack
                        CrashReport.ReportFactory.create(error.shortMsg, stack).send()
                    }
                }
            }
        } catch (e: Throwable) {
            CrashGuard.reportCrash(e, AnrWatcher::class.java)
        }
    }

    @JvmStatic
    fun start() {
        if (CrashGuard.isObjectCrashing(AnrWatcher::class.java)) return
        try {
            scheduler.scheduleAtFixedRate(checkTask, 0, 500, TimeUnit.MILLISECONDS)
        } catch (e: Throwable) {
            CrashGuard.reportCrash(e, AnrWatcher::class.java)
        }
    }
}
