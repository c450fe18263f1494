/*
 * Runs a recharge from start to finish. A new customer with 10.00 credit opens the account page
 * and taps Recharge. The test waits until the recharge screen has loaded its credit plans and
 * payment methods. Picking the $50 plan and tapping Buy starts the card screen, which pays and
 * opens the result page. Each screen comes from startNext on the one before it, so the steps must
 * run in this order.
 */
package jobs

import android.view.View
import android.widget.TextView
import app.config.AppComponents
import com.adyen.checkout.card.CardInputData
import com.adyen.checkout.card.CardView
import com.jetfi.wifiesim.R
import com.torleren.ferrari.net.service.model.request.UserInfoRequest
import com.torleren.ferrari.ui.profile.AccountActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import start.device
import start.esimDevice
import start.idleUntil
import start.newCustomer
import start.startNext
import start.tapRow
import start.visibleTexts

/** Job 7: Recharge on the account page lists the credit plans and the methods that can pay for them; a card pays; the balance grows. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1500dp")   // a tall phone: every plan and method on one screen
class Job07RechargeTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun aCreditPlanPaidByCardIsAddedToTheBalance() {
        device()
        esimDevice()
        // A new email each run, built from System.nanoTime, gives every run its own customer and
        // balance.
        val email = "recharge${System.nanoTime()}@jobs.example"
        newCustomer(email)                                   // 10.00 credit
        val account = Robolectric.buildActivity(AccountActivity::class.java).setup()
        account.get().findViewById<View>(R.id.tv_recharge).performClick()
        val recharge = startNext(account)
        val root = recharge.get().window.decorView
        // Plans and methods arrive after the screen starts. Waiting for the last plan and the last
        // method keeps the assertions below from reading a half-filled list.
        idleUntil { visibleTexts(root).containsAll(listOf("$100 credit + $15 bonus", "Crypto (MixPay)")) }
        val texts = visibleTexts(root)
        assertTrue(texts.toString(), texts.containsAll(listOf("Recharge", "$10 credit", "$50 credit + $5 bonus", "$50.00",
            "Credit card", "PayPal", "Alipay")))
        assertFalse(texts.contains("Credit balance"))        // the balance can't pay for itself
        assertFalse(texts.toString(), texts.any { it.startsWith("(") || it == "EVERY" })   // no balance nor flag on the other methods

        tapRow(root, "$50 credit + $5 bonus", R.id.ll_plan)
        recharge.get().findViewById<View>(R.id.btBuy).performClick()
        val card = startNext(recharge)                       // the first method: the card
        // The card details go straight into the card component's input data instead of being typed
        // into its fields.
        card.get().findViewById<CardView>(R.id.credit_card).component.inputDataChanged(CardInputData().apply {
            cardNumber = "4111 1111 1111 1111"; setExpiryDate(3, 2030); securityCode = "737"; holderName = "Jo Buyer" })
        card.get().findViewById<View>(R.id.btn_payment).performClick()
        val result = startNext(card)
        // A recharge's result page uses the top-up title, not the pay_success title that a plan
        // purchase shows.
        assertEquals(app.getString(R.string.pay_balance_topup_capitalization), result.get().findViewById<TextView>(R.id.tv_tip_title).text.toString())
        // 10.00 starting credit, plus 50 credit, plus 5 bonus makes 65.00. At 10000 units per
        // dollar, the scale of the payment test's 55000 for 5.50, that is 650000.
        assertEquals(650000, AppComponents.getInstance(app).sessionStore.getUserInfo(UserInfoRequest(email)).blockingFirst().obj!!.balance)
    }
}
