package diagnostics.anr

import com.facebook.b0_2
import com.facebook.j0_2
import crash.CrashFilter
import crash.CrashReport
import features.FeatureFlags
import guard.CrashGuard
import org.json.JSONArray
import org.json.JSONException
import java.util.concurrent.atomic.AtomicBoolean

object AnrReporter {

    private val started = AtomicBoolean(false)

    @JvmStatic
    @Synchronized
    fun start() {
        if (CrashGuard.isObjectCrashing(AnrReporter::class.java)) return
        try {
            if (started.getAndSet(true)) return
            if (b0_2.p()) sendReports()
            AnrWatcher.start()
        } catch (e: Throwable) {
            CrashGuard.reportCrash(e, AnrReporter::class.java)
        }
    }

    @JvmStatic
    fun sendReports() {
        if (CrashGuard.isObjectCrashing(AnrReporter::class.java)) return
        try {
            if (FeatureFlags.isAnrDisabled()) return

            val reports = CrashFilter.getReportFiles().map { CrashReport.ReportFactory.fromFile(it) }

            val validReports = reports.filter { it.isValid() }.sortedWith { r1, r2 -> compareReports(r1, r2)}

            val reportArray = JSONArray()

            for (i in 0 until minOf(validReports.size, 5)) {
                reportArray.put(validReports[i])
            }

            CrashFilter.uploadReports("anr_reports", reportArray, { response ->
                handleUploadResponse(validReports, response)
            })
        } catch (e: Throwable) {
            CrashGuard.reportCrash(e, AnrReporter::class.java)
        }
    }

    private fun compareReports(r1: CrashReport, r2: CrashReport): Int {
        if (CrashGuard.isObjectCrashing(AnrReporter::class.java)) return 0
        return try {
            r1.compareTo(r2)
        } catch (e: Throwable) {
            CrashGuard.reportCrash(e, AnrReporter::class.java)
            0
        }
    }

    private fun handleUploadResponse(validReports: List<CrashReport>, response: j0_2) {
        if (CrashGuard.isObjectCrashing(AnrReporter::class.java)) return
        try {
            if (response.c() == null && response.e()?.getBoolean("success") == true) {
                validReports.forEach { it.delete() }
            }
        } catch (_: JSONException) {
        } catch (e: Throwable) {
            CrashGuard.reportCrash(e, AnrReporter::class.java)
        }
    }
}
