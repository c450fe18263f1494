/*
 * Changes a signed-in customer's password from SettingActivityV2. The change-password row opens
 * ModifyPasswordActivity, which checks the old password before ForgetEnterActivity takes the new
 * one. A wrong old password leaves the user on that screen with a retype toast, while the right
 * one moves on. Confirming a matching new pair opens PageStatusActivity, and a direct login
 * through the session store then confirms the server holds the new password.
 */
package jobs

import android.widget.EditText
import app.config.AppComponents
import com.jetfi.wifiesim.R
import com.torleren.ferrari.net.service.model.request.LoginRequest
import com.torleren.ferrari.ui.account.ForgetEnterActivity
import com.torleren.ferrari.ui.account.PageStatusActivity
import com.torleren.ferrari.ui.basic.BaseActivity
import com.torleren.ferrari.ui.profile.ModifyPasswordActivity
import com.torleren.ferrari.ui.profile.SettingActivityV2
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import start.device
import start.idleUntil
import start.newCustomer
import start.signIn
import start.startNext

/** Job 17: settings → ModifyPasswordActivity (old password) → ForgetEnterActivity (new password) → updatePassword on the server. */
@RunWith(RobolectricTestRunner::class)
class Job17ChangePasswordTest {
    @Test fun changeThePasswordFromSettingsAfterAWrongOldOneIsRefused() {
        device()
        val email = "chpw${System.nanoTime()}@example.com"
        newCustomer(email, credit = false)
        // The customer signs in with the password it was created with, using a throwaway
        // BaseActivity, before settings are opened.
        signIn(Robolectric.buildActivity(BaseActivity::class.java).setup().get(), email, "secret123")

        val settings = Robolectric.buildActivity(SettingActivityV2::class.java).setup()
        settings.get().findViewById<android.view.View>(R.id.rl_change_psw).performClick()
        val modify = startNext(settings)
        assertEquals(ModifyPasswordActivity::class.java, modify.get().javaClass)
        fun type(old: String) {
            modify.get().findViewById<EditText>(R.id.etPassword).setText(old)
            idleUntil { modify.get().findViewById<android.view.View>(R.id.btn_continue).isEnabled }
            modify.get().findViewById<android.view.View>(R.id.btn_continue).performClick()
        }
        type("wrong9999")
        // The toast is checked right after the click, with no wait, so the refusal is already
        // shown when the click returns.
        assertEquals(modify.get().getString(R.string.retype_original_password), ShadowToast.getTextOfLatestToast())

        // The correct old password lets Continue start ForgetEnterActivity.
        type("secret123")
        val enter = startNext(modify)
        assertEquals(ForgetEnterActivity::class.java, enter.get().javaClass)
        enter.get().findViewById<EditText>(R.id.etPassword).setText("newpass456")
        enter.get().findViewById<EditText>(R.id.etRepeatPassword).setText("newpass456")
        idleUntil { enter.get().findViewById<android.view.View>(R.id.btnConfirm).isEnabled }
        enter.get().findViewById<android.view.View>(R.id.btnConfirm).performClick()
        assertEquals(PageStatusActivity::class.java, startNext(enter).get().javaClass)

        // The server now holds the new password.
        val repo = AppComponents.getInstance(RuntimeEnvironment.getApplication()).sessionStore
        // The reply's email matching the account shows that newpass456 now signs in.
        assertEquals(email, repo.login(LoginRequest(email, email, "newpass456", "ACCOUNT_LOGIN")).blockingFirst().obj!!.email)
    }
}
