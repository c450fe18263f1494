/*
 * Uploads saved ANR reports and starts periodic ANR detection. start runs once per process: it
 * sends pending reports when automatic event logging is enabled, then starts AnrWatcher, which
 * saves new reports that a later sendReports call picks up. sendReports loads the report files,
 * keeps the valid ones in sorted order and sends at most five. Reports are cleared only after a
 * successful response. Each method first checks CrashShieldHandler and passes any throwable to it,
 * so failures here are absorbed and never reach callers.
 */
package diagnostics.anr

import com.facebook.FacebookSdk
import com.facebook.GraphResponse
import com.facebook.internal.instrument.InstrumentUtility
import com.facebook.internal.instrument.InstrumentData
import com.facebook.internal.Utility
import com.facebook.internal.instrument.crashshield.CrashShieldHandler
import org.json.JSONArray
import org.json.JSONException
import java.util.concurrent.atomic.AtomicBoolean

object AnrReporter {

    /**
     * Set to true on the first start call; getAndSet makes every later call return early, so the
     * watcher is scheduled only once through this object.
     */
    private val started = AtomicBoolean(false)

    @JvmStatic
    @Synchronized
    fun start() {
        if (CrashShieldHandler.isObjectCrashing(AnrReporter::class.java)) return
        try {
            if (started.getAndSet(true)) return
            if (FacebookSdk.getAutoLogAppEventsEnabled()) sendReports()
            AnrWatcher.start()
        } catch (e: Throwable) {
            CrashShieldHandler.handleThrowable(e, AnrReporter::class.java)
        }
    }

    @JvmStatic
    fun sendReports() {
        if (CrashShieldHandler.isObjectCrashing(AnrReporter::class.java)) return
        try {
            // While data processing is restricted, no files are read or sent.
            if (Utility.isDataProcessingRestricted) return

            val reports = InstrumentUtility.listAnrReportFiles().map { InstrumentData.Builder.load(it) }

            // Invalid reports are dropped before sorting, so they are neither sent nor cleared
            // here.
            val validReports = reports.filter { it.isValid }.sortedWith { r1, r2 -> compareReports(r1, r2)}

            val reportArray = JSONArray()

            // Caps the payload at five reports; with eight valid reports, only the first five
            // after sorting are put.
            for (i in 0 until minOf(validReports.size, 5)) {
                reportArray.put(validReports[i])
            }

            InstrumentUtility.sendReports("anr_reports", reportArray, { response ->
                handleUploadResponse(validReports, response)
            })
        } catch (e: Throwable) {
            CrashShieldHandler.handleThrowable(e, AnrReporter::class.java)
        }
    }

    /**
     * Returns 0 (equal) on failure so that the sort can still finish.
     */
    private fun compareReports(r1: InstrumentData, r2: InstrumentData): Int {
        if (CrashShieldHandler.isObjectCrashing(AnrReporter::class.java)) return 0
        return try {
            r1.compareTo(r2)
        } catch (e: Throwable) {
            CrashShieldHandler.handleThrowable(e, AnrReporter::class.java)
            0
        }
    }

    private fun handleUploadResponse(validReports: List<InstrumentData>, response: GraphResponse) {
        if (CrashShieldHandler.isObjectCrashing(AnrReporter::class.java)) return
        try {
            // A missing "success" key makes getBoolean throw JSONException, which is swallowed
            // below, so the report files stay on disk for another attempt.
            if (response.error == null && response.jsonObject?.getBoolean("success") == true) {
                validReports.forEach { it.clear() }
            }
        } catch (_: JSONException) {
        } catch (e: Throwable) {
            CrashShieldHandler.handleThrowable(e, AnrReporter::class.java)
        }
    }
}
