/*
 * Resets a password starting from LoginActivity's forgot link, for an account that newCustomer
 * creates without credit. An unregistered email is refused with a toast before the real one
 * continues. The code mailed for the FINDPASSWORD purpose is read and entered, which opens
 * ForgetEnterActivity. There Confirm is checked against typing order and a mismatch before the
 * reset is confirmed and PageStatusActivity opens. A direct login through the session store then
 * proves that the server took the new password.
 */
package jobs

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.config.AppComponents
import app.dialogs.AppPreferences
import com.jetfi.wifiesim.R
import com.torleren.ferrari.net.service.model.request.LoginRequest
import com.torleren.ferrari.ui.account.EnterEmailActivity
import com.torleren.ferrari.ui.account.ForgetEnterActivity
import com.torleren.ferrari.ui.account.LoginActivity
import com.torleren.ferrari.ui.account.PageStatusActivity
import com.torleren.ferrari.ui.account.VerificationCodeActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import start.device
import start.enterCode
import start.idleUntil
import start.mailedCode
import start.newCustomer
import start.pass
import start.startNext

/** Job 16: LoginActivity "forgot" → EnterEmailActivity → VerificationCodeActivity (mailed code) → ForgetEnterActivity → PageStatusActivity. */
@RunWith(RobolectricTestRunner::class)
class Job16ResetPasswordTest {
    @Test fun resetAForgottenPasswordWithTheMailedCode() {
        device()
        val app = RuntimeEnvironment.getApplication()
        val email = "forgot${System.nanoTime()}@example.com"
        newCustomer(email, credit = false)
        AppPreferences.setLoginPasswordEnter(app, true) // the remote-config default MainActivity applies
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup()
        login.get().findViewById<View>(R.id.tvForgotPwd).performClick()
        val enter = startNext(login)
        assertEquals(EnterEmailActivity::class.java, enter.get().javaClass)
        fun typeEmail(text: String) {
            enter.get().findViewById<EditText>(R.id.etEmail).setText(text)
            idleUntil { enter.get().findViewById<View>(R.id.btn_continue).isEnabled }
            enter.get().findViewById<View>(R.id.btn_continue).performClick()
        }
        typeEmail("nobody${System.nanoTime()}@example.com")
        // The unregistered address keeps the user on this screen with the email_no_regitster
        // toast.
        idleUntil { ShadowToast.getTextOfLatestToast() == enter.get().getString(R.string.email_no_regitster) }
        typeEmail(email)

        val verify = startNext(enter)
        assertEquals(VerificationCodeActivity::class.java, verify.get().javaClass)
        // The FINDPASSWORD argument picks the reset code for this address; the wait ends once that
        // code exists.
        idleUntil { runCatching { mailedCode(email, "FINDPASSWORD") }.isSuccess }
        enterCode(verify.get().findViewById<ViewGroup>(R.id.ver_code), mailedCode(email, "FINDPASSWORD"))

        val reset = startNext(verify)
        assertEquals(ForgetEnterActivity::class.java, reset.get().javaClass)
        // Each field's change updates Confirm: the repeat typed first, then the password; a changed password turns it off.
        val password = reset.get().findViewById<EditText>(R.id.etPassword)
        val confirm = reset.get().findViewById<View>(R.id.btnConfirm)
        // The repeat field is filled first, so Confirm can turn on only through the password
        // field's own change, which must compare itself against the repeat.
        reset.get().findViewById<EditText>(R.id.etRepeatPassword).setText("newpass456")
        // Time passes between the two fields so that each change is seen on its own.
        pass(300)
        password.setText("newpass456")
        idleUntil { confirm.isEnabled }
        // One extra character makes the fields differ: newpass4567 against newpass456 turns
        // Confirm off, and retyping newpass456 turns it back on.
        password.setText("newpass4567")
        idleUntil { !confirm.isEnabled }
        password.setText("newpass456")
        idleUntil { confirm.isEnabled }
        confirm.performClick()
        val done = startNext(reset)
        assertEquals(PageStatusActivity::class.java, done.get().javaClass)

        // The server now takes the new password.
        val repo = AppComponents.getInstance(app).sessionStore
        // The login goes straight through the session store and blocks for its first answer; the
        // reply's email matching shows that newpass456 is accepted.
        assertEquals(email, repo.login(LoginRequest(email, email, "newpass456", "ACCOUNT_LOGIN")).blockingFirst().obj!!.email)
    }
}
