/*
 * Checks the invite screen against the share code the session store returns for a new customer.
 * That code is fetched before the screen opens, then compared with the shown code, the clipboard
 * after copy, and the text inside the share intent. Last, the rules dialog is opened, and its text
 * is checked again after the activity is recreated. That recreate step is why the controller is
 * kept as well as the activity.
 */
package jobs

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.TextView
import app.config.AppComponents
import com.jetfi.wifiesim.R
import com.torleren.ferrari.ui.profile.InviteFriendsActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import start.device
import start.idleUntil
import start.newCustomer
import start.shownDialog

/** Job 20: InviteFriendsActivity (nothing opens it; started as its own): the share code, copying and sharing it, and the rules sheet. */
@RunWith(RobolectricTestRunner::class)
class Job20InviteFriendsTest {
    @Test fun inviteShowsCopiesAndSharesTheCodeAndShowsTheRules() {
        device()
        newCustomer("invite${System.nanoTime()}@example.com", credit = false)
        val app = RuntimeEnvironment.getApplication()
        // The expected code comes straight from sessionStore, so the rest of the test compares the
        // screen with what the server issued and not with a fixed string.
        val code = AppComponents.getInstance(app).sessionStore.getShareCode().blockingFirst().obj!!.shareCode!!

        val inviteController = Robolectric.buildActivity(InviteFriendsActivity::class.java).setup()
        val invite = inviteController.get()
        // The wait ends only when the share code and the content text have both been filled in;
        // either one alone is not enough.
        idleUntil { invite.findViewById<TextView>(R.id.tv_share_code).text.toString() == code &&
            invite.findViewById<TextView>(R.id.tv_content).text.toString().startsWith("Invite a friend") }

        invite.findViewById<TextView>(R.id.tv_copy).performClick()
        // The copy tap must put exactly the code as the first item of the primary clip.
        assertEquals(code, (invite.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        assertEquals(invite.getString(R.string.copy_success), ShadowToast.getTextOfLatestToast())

        invite.findViewById<android.view.View>(R.id.btInvite).performClick()
        // The started activity's intent carries the real share intent under EXTRA_INTENT, as a
        // chooser does, and its EXTRA_TEXT is the message with the code substituted.
        val shared = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)
        // The server's text holds {{SHARE_CODE}}; the app puts the shown code in.
        assertEquals("Travel data without roaming fees! Sign up with my code $code and get \$5 of credit.", shared)

        invite.findViewById<TextView>(R.id.tv_how).performClick()
        idleUntil { shownDialog() != null }
        assertEquals("1. Your friend signs up with your code.\n2. After their first purchase, \$5 credit is added to both accounts.",
            shownDialog()!!.findViewById<TextView>(R.id.tvRule).text.toString())
        // Recreated, as when the phone turns, the screen comes back with the rules still open.
        inviteController.recreate()
        // After recreate, shownDialog must again find a dialog with the same two rules, so the
        // sheet survives the activity being rebuilt.
        idleUntil { shownDialog() != null }
        assertEquals("1. Your friend signs up with your code.\n2. After their first purchase, \$5 credit is added to both accounts.",
            shownDialog()!!.findViewById<TextView>(R.id.tvRule).text.toString())
    }
}
