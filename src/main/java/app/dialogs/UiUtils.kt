package app.dialogs

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.view.Display
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import com.jetfi.wifiesim.R
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object UiUtils {

    private val Context.windowDisplay: Display?
        @Suppress("DEPRECATION")
        get() {
            val wm: WindowManager? = if (this is Activity) {
                windowManager
            } else {
                getSystemService(Context.WINDOW_SERVICE) as WindowManager
            }
            return wm?.defaultDisplay
        }


    private fun showKeyboard(editText: View) {
        if (editText.requestFocus()) {
            val inputMethodManager =
                editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * Converts a UTC timestamp in the form yyyy-MM-dd'T'HH:mm:ss'Z' to local time
     * in the form yyyy-MM-dd HH:mm:ss.
     */
    fun formatUtcToLocal(input: String): String {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe and
        // must not be shared between callers.
        val utcFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault())
        utcFormatter.timeZone = TimeZone.getTimeZone("UTC")

        val localFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        localFormatter.timeZone = TimeZone.getDefault()

        // Input that does not match the pattern makes parse throw ParseException, so the
        // empty-string fallback covers only a null parse result.
        return utcFormatter.parse(input)?.let { localFormatter.format(it) } ?: ""
    }

    /**
     * Format a data volume in MB to a human-readable string.
     *
     * If the volume is less than 1 GB, display the total in MB.
     *
     * For example:
     * 1024 MB -> 1 GB
     * 2048 MB -> 2 GB
     * 3072 MB -> 3 GB
     * 512  MB -> 512 MB
     *
     * @param context The context to use for getting the string resources.
     * @param dataVolumeMb The data volume in MB.
     * @return A human-readable string representing the data volume.
     */
    fun formatDataVolume(context: Context, dataVolumeMb: Long): String {
        return if (dataVolumeMb >= 1024) {
            // The conversion truncates rather than rounds, so 1536 MB becomes 1.5 and is shown as
            // 1 GB.
            val gbValue = (dataVolumeMb / 1024.0f).toInt()
            context.getString(R.string.text_gb, gbValue)
        } else {
            context.getString(R.string.text_mb, dataVolumeMb)
        }
    }

    fun formatPrice(context: Context, price: Int): String {
        return context.getString(
            R.string.display_price,
            toDollarString(price)
        )
    }

    fun getScreenWidth(context: Context): Int {
        // Returns 0 when no display can be found.
        val display = context.windowDisplay ?: return 0
        val size = Point()
        display.getSize(size)
        return size.x
    }

    fun hideKeyboard(view: View) {
        // A view with no window token is not attached to a window, so there is no keyboard to
        // hide.
        val windowToken = view.windowToken ?: return

        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.hideSoftInputFromWindow(
            windowToken, 0
        )
    }

    fun showKeyboardDelayed(editText: View) {
        // The call is posted to the view's message queue with a 100 ms delay, so focus and the
        // keyboard request run after the caller returns.
        editText.postDelayed({ showKeyboard(editText) }, 100)
    }

    fun toDollarString(value: Int): String {
        // The value is read in units of 1/10000, so 12345 becomes "1.23"; the decimal separator
        // follows the default locale.
        return String.format("%.2f", value.toFloat() / 10000f)
    }

    fun pxToDp(context: Context, px: Float): Int {
        // Adding 0.5 before truncating rounds to the nearest whole number: 10 px at density 3 is
        // 3.33, which gives 3 dp.
        return (px / context.resources.displayMetrics.density + 0.5f).toInt()
    }

    fun dpToPx(context: Context, dp: Float): Int {
        // 3 dp at density 2.625 is 7.875 px, which rounds to 8.
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }
}
