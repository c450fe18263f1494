/*
 * Fixes the exact text that time, size, date and price helpers produce for chosen inputs under
 * Robolectric's application context, so the cases record each helper's rounding.
 */
package app

import android.content.Context
import org.robolectric.RuntimeEnvironment
import app.auth.SizeFormatter
import app.auth.TimeUtil
import app.dialogs.FormatUtil
import app.dialogs.UiUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Text rules behind order time-left, data sizes, dates and prices. */
@RunWith(RobolectricTestRunner::class)
class FormatRulesTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test fun durationShowsDaysAndHoursOrHoursAndMinutes() {
        val minute = 60_000L
        val hour = 60 * minute
        val day = 24 * hour
        // Once days are present, minutes and seconds are dropped: 1 day, 1 hour, 1 minute and 1
        // second shows as 1 day 1 hour.
        assertEquals("1 day 1 hour", TimeUtil.formatDuration(ctx, day + hour + minute + 1000, 0))
        // A zero hour count is left out rather than shown as 0 hours.
        assertEquals("2 days", TimeUtil.formatDuration(ctx, 2 * day + 5 * minute, 0))
        assertEquals("3 hours 1 minute", TimeUtil.formatDuration(ctx, 3 * hour + minute, 0))
        // 59 seconds is under a minute and shows as 0 minutes.
        assertEquals("0 minutes", TimeUtil.formatDuration(ctx, 59_000, 0))
    }

    @Test fun sizesUseBinaryUnitsWithTheirRounding() {
        val mib = 1024L * 1024L
        assertEquals("1.5 TB", SizeFormatter.formatSize(ctx, 1536L * 1024L * mib))
        // 2900 MiB is about 2.83 GiB yet shows as 2 GB, while 1.5 TB above keeps its decimal.
        assertEquals("2 GB", SizeFormatter.formatSize(ctx, 2900L * mib))
        assertEquals("1 MB", SizeFormatter.formatSize(ctx, mib * 19 / 10))
        // Just under 1 MiB is given as 0 GB, not in MB.
        assertEquals("0 GB", SizeFormatter.formatSize(ctx, mib - 1))
    }

    @Test fun isoTimesPricesAndVolumes() {
        assertEquals(86_400L, FormatUtil.parseIsoTimeToSeconds("1970-01-02T00:00:00Z"))
        // 12345 shows as 1.23 and 5000 as $0.50: the amount is divided by 10000 and shown to two
        // decimals.
        assertEquals("1.23", UiUtils.toDollarString(12_345))
        assertEquals("$0.50", UiUtils.formatPrice(ctx, 5_000))
        assertEquals("1 GB", UiUtils.formatDataVolume(ctx, 1536))
        assertEquals("512 MB", UiUtils.formatDataVolume(ctx, 512))
    }
}
