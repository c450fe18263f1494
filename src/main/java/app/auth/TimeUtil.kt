/*
 * Formats durations and timestamps for display and keeps an estimate of server time. Durations are
 * split into days, hours and minutes and rendered with plural resources. After setServerTime has
 * been called, server time is derived from a stored offset added to the monotonic elapsed-realtime
 * clock; before that, getServerTime returns the wall clock. Both server-time methods are
 * synchronized on the object, so the flag and the offset are written and read together.
 */
package app.auth

import android.content.Context
import android.os.SystemClock
import com.jetfi.wifiesim.R
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * **时间工具类**
 *
 * 用于格式化时间和计算时间差
 */
object TimeUtil {

    // 格式化时长
    fun formatDuration(context: Context, end: Long, start: Long): String {
        // If end is before start, the difference is negative and falls through to the minutes
        // branch with a zero or negative count.
        val millis = end - start
        val days = millis / (24 * 60 * 60 * 1000)
        val hours = (millis % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000)
        // Seconds are dropped; for example, 90,061,000 ms gives 1 day, 1 hour and 1 minute.
        val minutes = ((millis % (60 * 60 * 1000)) / (60 * 1000))

        return when {
            days > 0 -> {
                when {
                    // Once there is at least one day, minutes are never shown: hours are appended
                    // only when non-zero, so 1 day, 1 hour and 1 minute renders as the day and
                    // hour strings alone.
                    hours == 0L && minutes == 0L -> context.resources.getQuantityString(
                        R.plurals.text_time_day,
                        days.toInt(),
                        days
                    )

                    hours > 0 -> context.resources.getQuantityString(
                        R.plurals.text_time_day,
                        days.toInt(),
                        days
                    ) + " " + context.resources.getQuantityString(
                        R.plurals.text_time_hour,
                        hours.toInt(),
                        hours
                    )

                    else -> context.resources.getQuantityString(
                        R.plurals.text_time_day,
                        days.toInt(),
                        days
                    )
                }
            }

            hours > 0 -> {
                // Below one day, minutes appear next to the hours only when they are non-zero;
                // below one hour, only minutes are shown, so 30 seconds reads as 0 minutes.
                if (minutes > 0) {
                    context.resources.getQuantityString(
                        R.plurals.text_time_hour,
                        hours.toInt(),
                        hours
                    ) + " " +
                            context.resources.getQuantityString(
                                R.plurals.text_time_minute,
                                minutes.toInt(),
                                minutes
                            )
                } else {
                    context.resources.getQuantityString(
                        R.plurals.text_time_hour,
                        hours.toInt(),
                        hours
                    )
                }
            }

            else -> context.resources.getQuantityString(
                R.plurals.text_time_minute,
                minutes.toInt(),
                minutes
            )
        }
    }

    // 格式化时间戳为日期时间字符串 默认格式是 "yyyy-MM-dd HH:mm:ss"
    fun formatDateTime(time: Long): String {
        // A new formatter is built on every call, because SimpleDateFormat is not thread-safe. The
        // output uses the device's default time zone.
        val dateFormat =
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault(Locale.Category.FORMAT))
        return dateFormat.format(time)
    }

    /**
     * **服务器时间与本地时间的偏差**
     */
    private var synced: Boolean = false
    /**
     * This holds the server time minus elapsedRealtime at sync, and it is meaningful only while
     * synced is true.
     */
    private var offsetMillis: Long = 0

    // 获取服务器时间
    @Synchronized
    fun getServerTime(): Long {
        if (!TimeUtil.synced) {
            // Until the first setServerTime call, the device wall clock is returned.
            return System.currentTimeMillis()
        }
        // Because elapsedRealtime is monotonic, changes to the device clock after sync do not
        // shift this result.
        return TimeUtil.offsetMillis + SystemClock.elapsedRealtime()
    }

    // 设置服务器时间
    @Synchronized
    fun setServerTime(time: Long): Long {
        // For example, a server time of 1,000,000 with elapsedRealtime at 50,000 stores 950,000;
        // 10,000 ms later, getServerTime returns 1,010,000.
        val t = time - SystemClock.elapsedRealtime()
        TimeUtil.offsetMillis = t
        TimeUtil.synced = true
        // The input is returned unchanged.
        return time
    }
}
