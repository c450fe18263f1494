/*
 * Opens the splash, skips its countdown and waits for the agreement dialog, then checks the
 * dialog's two clickable spans and its negative button. device() is called before the activity is
 * built; idleUntil keeps idling until shownDialog finds the dialog.
 */
package jobs

import android.content.DialogInterface
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.dialogs.AppPreferences
import com.jetfi.wifiesim.R
import com.torleren.ferrari.ui.profile.WebViewActivity
import com.torleren.ferrari.ui.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import start.device
import start.idleUntil
import start.shownDialog

/** Job 1, the part StartFlowTest leaves: the agreement's terms and privacy links open their pages, and "Quit" leaves the app. */
@RunWith(RobolectricTestRunner::class)
class Job01FirstLaunchTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun agreementLinksOpenTheirPagesAndQuitLeavesWithoutAgreeing() {
        device()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // With no agreement stored, tapping skip leads to the agreement dialog rather than to
        // MainActivity.
        splash.findViewById<TextView>(R.id.tvJumpOver).performClick()
        idleUntil { shownDialog() != null }
        val dialog = shownDialog() as AlertDialog
        val content = dialog.findViewById<TextView>(R.id.tvContent)!!
        val text = content.text as Spanned
        // Sorting spans by start position makes the first one the terms and the second the privacy
        // link; comparing upper-cased text keeps label case from mattering.
        val links = text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }
        assertEquals(listOf(app.getString(R.string.user_terms), app.getString(R.string.privacy_title)).map { it.uppercase() },
            links.map { text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString().uppercase() })
        for ((link, url) in links.zip(listOf("https://www.provider.example/terms.php", "https://www.provider.example/privacy.php"))) {
            // Each click is expected to start WebViewActivity with the page address in its url
            // extra.
            link.onClick(content)
            val page = shadowOf(app).nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, page.component!!.className)
            assertEquals(url, page.getStringExtra("url"))
        }

        // The negative button finishes the splash and leaves the agreement unstored, so the next
        // launch asks again.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(splash.isFinishing)
        assertFalse(AppPreferences.isAgreeStatement(app))
    }
}
