/*
 * Each call is timed with nanoTime around proceed. When a response is faster than any earlier
 * calibrated one, its Date header is parsed and passed to TimeUtil.setServerTime. The lower
 * latency means less drift between the server stamping the time and the client reading it.
 */
package app.network.interceptor

import app.auth.TimeUtil
import logging.AppLogger
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.internal.http.HttpDate

/**
 * Fetch server time and calibrate local time with the lowest-latency HTTP response.
 */
class TimeCalibrationInterceptor : Interceptor {
    /**
     * This is the lowest latency in nanoseconds among calibrated responses, shared across calls.
     * It starts at Long.MAX_VALUE, so the first response with a parseable Date calibrates.
     */
    private var bestLatency: Long = Long.MAX_VALUE

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val t0 = System.nanoTime()
        val response = chain.proceed(request)
        val t1 = System.nanoTime()
        val latency = t1 - t0
        calibrate(latency, response.headers())
        return response
    }

    @Synchronized
    private fun calibrate(latency: Long, headers: Headers) {
        // Example: after an 80 ms calibration, a 120 ms response is ignored, while a 50 ms one
        // with a valid Date replaces it.
        if (latency >= bestLatency) {
            return
        }

        val dateStr = headers["date"]
        if (dateStr.isNullOrEmpty()) {
            return
        }

        val date = HttpDate.parse(dateStr) ?: return

        AppLogger.debug(TAG, "calibration(): $date")
        TimeUtil.setServerTime(date.time)
        // The bar is updated only after a successful parse, so responses without a usable Date
        // never block later calibration.
        bestLatency = latency
    }

    companion object {
        private const val TAG = "TimeCalibrationInterceptor"
    }
}
