package jobs

import android.widget.EditText
import android.widget.TextView
import app.cache.AppCache
import com.jetfi.wifiesim.R
import com.torleren.ferrari.ui.profile.ContactUsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import start.device
import start.idleUntil
import java.io.File

/** Job 21: Contact us (nothing native opens it; started as its own screen): feedback reaches the server, blank feedback does not. */
@RunWith(RobolectricTestRunner::class)
class Job21ContactUsTest {
    private fun feedbackHeld() = File("stubs/server/server.log").readLines().filter { it.contains(" FEEDBACK from ") }

    @Test fun feedbackIsSentToTheServerAndBlankFeedbackIsNot() {
        device()
        val email = "contact${System.nanoTime()}@example.com"
        AppCache.saveAccount(RuntimeEnvironment.getApplication(), email)
        val screen = Robolectric.buildActivity(ContactUsActivity::class.java).setup().get()
        val field = screen.findViewById<EditText>(R.id.et_feedback)
        val count = screen.findViewById<TextView>(R.id.tv_text_count)
        val send = screen.findViewById<android.view.View>(R.id.tv_send)

        // Blanks are not taken: the count stays 0/200 and a tap on send sends nothing.
        field.setText("   ")
        assertEquals("0/200", count.text.toString())
        assertFalse(send.isClickable)
        send.performClick()

        field.setText("The eSIM worked well in Osaka.")
        assertEquals("30/200", count.text.toString())
        send.performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.feedback_submitted_success) }
        assertEquals("", field.text.toString())
        assertEquals("0/200", count.text.toString())
        val held = feedbackHeld().filter { it.contains(email) }
        assertEquals(1, held.size)
        assertTrue(held[0].endsWith("FEEDBACK from $email: The eSIM worked well in Osaka."))
    }
}
