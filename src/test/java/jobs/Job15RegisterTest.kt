/*
 * Walks registration from SelectLoginMethodActivity's sign-up through email entry, password entry
 * and the mailed code, with startNext reaching each screen from the one before it. An email
 * already in use is refused with a toast before a fresh one continues. On the code screen a wrong
 * code is refused before the mailed one signs the new account in. A second
 * VerificationCodeActivity, built directly with a send time three minutes old, checks that an
 * expired countdown leaves Resend enabled and that tapping it mails a code to another address.
 */
package jobs

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.cache.AppCache
import com.jetfi.wifiesim.R
import com.torleren.ferrari.ui.account.EnterEmailActivity
import com.torleren.ferrari.ui.account.ForgetEnterActivity
import com.torleren.ferrari.ui.account.SelectLoginMethodActivity
import com.torleren.ferrari.ui.account.VerificationCodeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import start.DEMO_EMAIL
import start.device
import start.enterCode
import start.idleUntil
import start.mailedCode
import start.startNext

/** Job 15: sign up → EnterEmailActivity → ForgetEnterActivity (password) → VerificationCodeActivity (mailed code) → registered and signed in. */
@RunWith(RobolectricTestRunner::class)
class Job15RegisterTest {
    @Test fun signUpWithTheMailedCodeAfterAUsedEmailAndAWrongCode() {
        device()
        val email = "signup${System.nanoTime()}@example.com"
        val select = Robolectric.buildActivity(SelectLoginMethodActivity::class.java).setup()
        select.get().findViewById<View>(R.id.bt_sign_up).performClick()
        val enter = startNext(select)
        assertEquals(EnterEmailActivity::class.java, enter.get().javaClass)
        fun typeEmail(text: String) {
            enter.get().findViewById<EditText>(R.id.etEmail).setText(text)
            idleUntil { enter.get().findViewById<View>(R.id.btn_continue).isEnabled }
            enter.get().findViewById<View>(R.id.btn_continue).performClick()
        }
        typeEmail(DEMO_EMAIL)
        // DEMO_EMAIL is already registered, so Continue stays on this screen and shows the
        // email_used toast.
        idleUntil { ShadowToast.getTextOfLatestToast() == enter.get().getString(R.string.email_used) }
        typeEmail(email)

        val password = startNext(enter)
        assertEquals(ForgetEnterActivity::class.java, password.get().javaClass)
        password.get().findViewById<EditText>(R.id.etPassword).setText("secret123")
        password.get().findViewById<EditText>(R.id.etRepeatPassword).setText("secret123")
        idleUntil { password.get().findViewById<View>(R.id.btnConfirm).isEnabled }
        password.get().findViewById<View>(R.id.btnConfirm).performClick()

        val verify = startNext(password)
        assertEquals(VerificationCodeActivity::class.java, verify.get().javaClass)
        // The code is read only once mailedCode stops failing, so the screen's send request has
        // reached the server before any code is typed.
        idleUntil { runCatching { mailedCode(email) }.isSuccess }
        val input = verify.get().findViewById<ViewGroup>(R.id.ver_code)
        // All six boxes lie within the screen's width.
        val lastBox = input.getChildAt(5).let { box -> IntArray(2).also { box.getLocationInWindow(it) }[0] + box.width }
        assertTrue(lastBox <= verify.get().window.decorView.width)
        // The wrong code is chosen so it always differs from the mailed one: if the mailed code is
        // 000000 the test types 111111, otherwise it types 000000.
        enterCode(input, if (mailedCode(email) == "000000") "111111" else "000000")
        idleUntil { ShadowToast.getTextOfLatestToast() == "Email and check code not match." }
        // The same group of six boxes is filled again, now with the mailed code.
        enterCode(input, mailedCode(email))
        idleUntil { verify.get().isFinishing }
        assertEquals(verify.get().getString(R.string.login_success), ShadowToast.getTextOfLatestToast())
        assertEquals(email, AppCache.getAccount(RuntimeEnvironment.getApplication()))

        // Back on the password screen, Confirm again after the countdown it brought back has run out (100 s, three
        // minutes ago): the code screen opens with its countdown over, and Resend mails a new code.
        val later = "later${System.nanoTime()}@example.com"
        // createIntent gets the email, the password, 100 and a start time 180000 ms ago; read as
        // the comment above reads them, the 100 s countdown ended 80 s before this screen opens.
        val again = Robolectric.buildActivity(VerificationCodeActivity::class.java, VerificationCodeActivity.createIntent(
            RuntimeEnvironment.getApplication(), later, "secret123", 100, System.currentTimeMillis() - 180_000)).setup()
        val resend = again.get().findViewById<TextView>(R.id.tv_sendCode)
        // Waiting for Resend to enable and then checking its label confirms that the screen shows
        // the finished state rather than a running count.
        idleUntil { resend.isEnabled }
        assertEquals(again.get().getString(R.string.resend_verification_code), resend.text.toString())
        resend.performClick()
        // The new address's code appearing shows that Resend sent a request for it.
        idleUntil { runCatching { mailedCode(later) }.isSuccess }
    }
}
