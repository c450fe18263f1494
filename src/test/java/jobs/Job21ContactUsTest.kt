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

        // Blank feedback is not sent: the count stays 0/200 and send can't be tapped.
        field.setText("   ")
        assertEquals("0/200", count.text.toString())
        assertFalse(send.isClickable)

        // At most 200 characters: a full field takes no more, and a letter typed over the selected text replaces it.
        field.setText("x".repeat(200))
        field.text.insert(0, "abc")
        assertEquals("200/200", count.text.toString())
        field.text.replace(0, 200, "y")
        assertEquals("y", field.text.toString())

        // Typed key by key, spaces and all.
        field.setText("")
        "The eSIM worked well in Osaka.".forEach { field.text.append(it) }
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
