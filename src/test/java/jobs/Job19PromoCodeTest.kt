/*
 * Drives the promo code screen by itself under Robolectric for a new customer created with credit
 * = false. An unknown code goes in first, and the test waits for its "not found" toast. A known
 * code follows on the same activity, and its success is confirmed in three ways in turn: the
 * screen finishing, the success toast, and the balance the server reports.
 */
package jobs

import android.widget.EditText
import app.config.AppComponents
import com.jetfi.wifiesim.R
import com.torleren.ferrari.net.service.model.request.UserInfoRequest
import com.torleren.ferrari.ui.profile.PromoCodeActivity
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

/** Job 19: PromoCodeActivity (nothing opens it; started as its own): an unknown code shows its message, a good one adds credit on the server. */
@RunWith(RobolectricTestRunner::class)
class Job19PromoCodeTest {
    @Test fun unknownCodeShowsItsMessageAndAGoodOneIsRedeemed() {
        device()
        // The nanoTime suffix gives each run its own e-mail address, so newCustomer never meets an
        // account left on the server by an earlier run.
        val email = "promo${System.nanoTime()}@example.com"
        newCustomer(email, credit = false)
        val promo = Robolectric.buildActivity(PromoCodeActivity::class.java).setup().get()
        // Both attempts reuse the one activity, and setText replaces the field's text, so the
        // second code never carries over text from the first.
        fun redeem(code: String) {
            promo.findViewById<EditText>(R.id.tv_promo_code).setText(code)
            promo.findViewById<android.view.View>(R.id.btn_redeem).performClick()
        }
        redeem("NOSUCHCODE")
        idleUntil { ShadowToast.getTextOfLatestToast() == "Promo code not found." }

        redeem("WELCOME10")
        // The good code is judged first by the screen finishing; only after that are the toast and
        // the balance read.
        idleUntil { promo.isFinishing }
        assertEquals(promo.getString(R.string.promocode_submit_success), ShadowToast.getTextOfLatestToast())
        val repo = AppComponents.getInstance(RuntimeEnvironment.getApplication()).sessionStore
        // The balance is read back through sessionStore with blockingFirst. After one redemption
        // on a customer created without credit, it is expected to be 100000. A null obj or balance
        // fails here through !! rather than through the assertion.
        assertEquals(100000L, repo.getUserInfo(UserInfoRequest(email)).blockingFirst().obj!!.balance!!.toLong())
    }
}
