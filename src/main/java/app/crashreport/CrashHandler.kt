package app.crashreport

import android.util.Log
import com.facebook.FacebookSdk
import com.facebook.GraphResponse
import com.facebook.internal.Utility
import com.facebook.internal.instrument.InstrumentUtility
import com.facebook.internal.instrument.ExceptionAnalyzer
import com.facebook.internal.instrument.InstrumentData
import org.json.JSONArray
import org.json.JSONException
import java.io.File
import java.lang.Thread.UncaughtExceptionHandler
import kotlin.math.min

/**
 * Custom handler for Uncaught Exceptions that reports crashes
 * and then invokes the previous default handler.
 *
 */
/**
 * Implements the [UncaughtExceptionHandler] interface.
 *
 * @param defaultHandler This is the handler that will be invoked after
 * reporting the crash.
 */
class CrashHandler private constructor(
    private val defaultHandler: UncaughtExceptionHandler?
) : UncaughtExceptionHandler {
    /**
     * The previous handler runs after reporting, even when the filter skips the report. If there
     * was no previous handler, nothing else happens here.
     */
    override fun uncaughtException(t: Thread, e: Throwable) {
        if (InstrumentUtility.isSDKRelatedException(e)) {
            ExceptionAnalyzer.execute(e)

            // Build the crash report and save it
            InstrumentData.Builder.build(
                e, InstrumentData.Type.CrashReport
            ).save()
        }

        // Let the default handler do its thing
        defaultHandler?.uncaughtException(t, e)
    }

    companion object {
        private val TAG: String = CrashHandler::class.java.canonicalName
        // Calling instance for singleton implementation
        private var instance: CrashHandler? = null
        /**
         * Enables crash reporting by setting the Uncaught Exception Handler to
         * an instance of this class.
         */
        @Synchronized
        fun enable() {
            if (FacebookSdk.getAutoLogAppEventsEnabled()) {
                // Send any stored crash reports.
                sendReports()
            }
            // Stored reports are sent before this check, so every call to enable() can start
            // another upload, even when the handler is already installed.
            if (instance != null) {
                Log.w(TAG, "Already enabled!")
                return
            }

            // Cache the current uncaught exception handler
            val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

            // Instantiate handler with default handler as argument
            instance = CrashHandler(defaultHandler)

            // Set the application's handler to this handler
            Thread.setDefaultUncaughtExceptionHandler(instance)
        }

        /**
         * This method performs the following:
         * 1) Loads the crash reports on disk
         * 2) Throws away any that are not valid
         * 3) Sorts the valid reports and puts at most the first 5 into the upload
         * 4) Attempts to upload them
         * 5) Upon successful upload, deletes all valid reports
         */
        private fun sendReports() {
            // When restricted, no report file is read, uploaded or deleted.
            if (Utility.isDataProcessingRestricted) {
                return
            }
            val files: Array<File> =
                InstrumentUtility.listExceptionReportFiles()
            // Filter out invalid crash reports
            val crashReports = files.map { InstrumentData.Builder.load(it) }
            val validReports = crashReports.filter { it.isValid }
            // Reports are ordered by compareTo so that the first five in that order are the ones
            // uploaded.
            val validReportsSorted = validReports.sortedWith { lhs, rhs ->
                compareReports(
                    lhs,
                    rhs
                )
            }

            // Put the reports into JSON format.
            val reportArray = JSONArray()

            // Maximum of 5 reports at a time
            for (i in 0 until min(validReportsSorted.size, 5)) {
                reportArray.put(validReportsSorted[i])
            }

            // Upload the reports.
            InstrumentUtility.sendReports(
                "crash_reports",
                reportArray
            ) { response ->
                onUploadResponse(
                    validReportsSorted,
                    response
                )
            }
        }

        private fun compareReports(lhs: InstrumentData, rhs: InstrumentData): Int {
            return lhs.compareTo(rhs)
        }

        private fun onUploadResponse(
            validReports: List<InstrumentData>,
            response: GraphResponse
        ) {
            // A JSONException, such as a missing "success" key, is swallowed and the reports stay
            // on disk.
            try {
                // Check for any errors in the response
                if (null == response.error) {
                    // Get the JSON response
                    val json = response.jsonObject

                    // Upload succeeded, delete the reports
                    if (null != json && json.getBoolean("success")) {
                        // This deletes every valid report, not only the five that were uploaded.
                        // For example, with 8 valid reports, 5 are sent and all 8 are removed.
                        // Invalid reports are never deleted here.
                        for (report in validReports) {
                            report.clear()
                        }
                    }
                }
            } catch (e: JSONException) {
                // Ignored
            }
        }
    }
}
