/*
 * Turns a byte count into a localized size string, picking the largest binary unit, from TiB down
 * to MiB, that the value reaches.
 */
package app.auth

import android.content.Context
import com.jetfi.wifiesim.R
import java.math.BigDecimal

object SizeFormatter {
    fun formatSize(context: Context, size: Long): String {
        if (size >= 1024L * 1024L * 1024L * 1024L) {
            val b: BigDecimal = BigDecimal(size).divide(
                BigDecimal(1024L * 1024L * 1024L * 1024L), 1, BigDecimal.ROUND_HALF_DOWN
            )
            if (b.compareTo(BigDecimal(0)) > 0) {
                return context.getString(R.string.TB, b.toString())
            }
        }
        if (size >= 1024 * 1024 * 1024) {
            val b: BigDecimal = BigDecimal(size).divide(
                BigDecimal(1024L * 1024L * 1024L),
                1,
                BigDecimal.ROUND_HALF_DOWN)
            if (b.compareTo(BigDecimal(0)) > 0) {
                // The value is rounded to one decimal but then truncated by toInt, so 1.5 GiB
                // shows as "1".
                return context.getString(R.string.GB, b.toInt().toString())
            }
        }
        if (size >= 1024 * 1024) {
            // Integer division drops the remainder, so 5,500,000 bytes gives 5.
            val b = size / (1024 * 1024)
            if (b > 0) {
                return context.getString(R.string.MB, b.toInt().toString())
            }
        }
        // Values under 1 MiB, including zero and negatives, fall through to this zero-GB string.
        return context.getString(R.string.GB, "0")
    }
}
