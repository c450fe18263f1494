/*
 * Drives LoginActivity through three sign-in attempts against the server, in this order: an
 * unknown email, a known email with a wrong password, then the demo credentials. The local attempt
 * helper fills both fields, lets time pass, checks that Sign In is enabled and taps it. Each
 * outcome is read where the screen shows it: the email field's error, a toast, or the activity
 * finishing with the account and login type stored.
 */
package jobs

import android.view.View
import android.widget.EditText
import app.cache.AppCache
import app.dialogs.AppPreferences
import app.errors.ErrorCode
import com.google.android.material.textfield.TextInputLayout
import com.jetfi.wifiesim.R
import com.torleren.ferrari.ui.account.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import start.DEMO_EMAIL
import start.DEMO_PASSWORD
import start.device
import start.idleUntil
import start.pass

/** Job 13: LoginActivity (nothing opens it; started as its own): unknown email, wrong password, then a sign-in. */
@RunWith(RobolectricTestRunner::class)
class Job13EmailLoginTest {
    @Test fun signInAfterAnUnknownEmailAndAWrongPassword() {
        device()
        val app = RuntimeEnvironment.getApplication()
        AppPreferences.setLoginPasswordEnter(app, true) // the remote-config default MainActivity applies
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        fun attempt(email: String, password: String) {
            login.findViewById<EditText>(R.id.etEmail).setText(email)
            login.findViewById<EditText>(R.id.etPassword).setText(password)
            // Time is let pass before the enabled check, so the check sees the screen after both
            // fields have changed.
            pass(1100)
            login.findViewById<View>(R.id.btnSignIn).apply { assertEquals(true, isEnabled) }.performClick()
        }
        attempt("nobody${System.nanoTime()}@example.com", "secret123")
        val layoutEmail = login.findViewById<TextInputLayout>(R.id.layoutEmail)
        // An unknown email is reported on the email field's layout, with the message ErrorCode
        // gives for that code, rather than as a toast.
        idleUntil { layoutEmail.error?.toString() == ErrorCode.messageOf("RT_NOBEL_ERROR_1002") }

        attempt(DEMO_EMAIL, "wrongpass1")
        idleUntil { ShadowToast.getTextOfLatestToast() == "Login failed, your password was entered incorrectly." }

        attempt(DEMO_EMAIL, DEMO_PASSWORD)
        idleUntil { login.isFinishing }
        assertEquals(login.getString(R.string.login_success), ShadowToast.getTextOfLatestToast())
        assertEquals(DEMO_EMAIL, AppCache.getAccount(app))
        // The stored login type names the kind of sign-in, an account and password here.
        assertEquals("ACCOUNT_LOGIN", AppPreferences.getLoginType(app))
    }
}
