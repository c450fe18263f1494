/*
 * Turns a fixed-pattern UTC timestamp into epoch seconds and builds two-colored label text.
 * Neither helper keeps any state.
 */
package app.dialogs

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import com.jetfi.wifiesim.R
import java.text.SimpleDateFormat
import java.util.TimeZone

object FormatUtil {

    fun parseIsoTimeToSeconds(isoTime: String): Long {
        // A new formatter is built on each call and pinned to UTC, so the literal Z suffix is read
        // as UTC. parse throws ParseException on input that does not match the pattern.
        // Milliseconds are divided down to whole seconds, so 1500 ms becomes 1.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        return format.parse(isoTime)?.let { it.time / 1000 } ?: 0
    }

    fun buildTwoColorText(
        context: Context,
        first: String,
        data: String
    ): SpannableStringBuilder {
        // The space joins the two parts, so the second span covers that space plus data. For
        // example, first "ID:" and data "42" give color spans 0–3 and 3–6.
        val full = "$first $data"
        val ssb = SpannableStringBuilder(full)

        ssb.setSpan(
            ForegroundColorSpan(
                context.getColor(R.color.subtextPrimary)
            ),
            0, first.length,
            Spanned.SPAN_EXCLUSIVE_INCLUSIVE
        )

        ssb.setSpan(
            ForegroundColorSpan(
                context.getColor(R.color.textPrimary)
            ),
            first.length, full.length,
            Spanned.SPAN_EXCLUSIVE_INCLUSIVE
        )

        return ssb
    }
}
