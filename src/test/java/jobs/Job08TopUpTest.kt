package jobs

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.config.AppComponents
import com.jetfi.wifiesim.R
import com.torleren.ferrari.net.service.model.request.UserInfoRequest
import com.torleren.ferrari.ui.account.PageStatusActivity
import com.torleren.ferrari.ui.basic.BaseActivity
import com.torleren.ferrari.ui.data.RechargeActivity
import com.torleren.ferrari.ui.data.TopUpDataActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import start.buyPlan
import start.device
import start.idleUntil
import start.newCustomer
import start.shownDialog
import start.startNext
import start.tapRow
import start.visibleTexts

/** Job 8: an eSIM's top-ups from getDataOrders, paid from the credit balance by createTopUpOrder; short of credit, a recharge; its result page leads back. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1500dp")   // a tall phone: every top-up and method on one screen
class Job08TopUpTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun theBalancePaysATopUpItCoversAndARechargeLeadsBackHere() {
        device()
        val email = "topup${System.nanoTime()}@jobs.example"
        newCustomer(email)                                   // 10.00 credit
        val esim = buyPlan(email, 50)                        // Japan 1 GB, 3 days: 3.00
        val repo = AppComponents.getInstance(app).sessionStore
        repo.getUserInfo(UserInfoRequest(email)).blockingFirst()   // the balance the app holds, as sign-in fetches it
        val host = Robolectric.buildActivity(BaseActivity::class.java).setup()
        TopUpDataActivity.launch(host.get(), null, esim, "Top up")
        val topUp = startNext(host)
        val root = topUp.get().window.decorView
        idleUntil { visibleTexts(root).containsAll(listOf("3 GB - 15 days", "Crypto (MixPay)")) }
        assertTrue(visibleTexts(root).containsAll(listOf("Top up", "1 GB - 7 days", "$4.00", "$9.00", "Credit balance", "($7.00)")))

        tapRow(root, "3 GB - 15 days", R.id.rl_root)
        topUp.get().findViewById<View>(R.id.btBuy).performClick()
        val short = shownDialog() as AlertDialog
        assertEquals(app.getString(R.string.balance_insufficient_view_message), short.findViewById<TextView>(android.R.id.message)!!.text.toString())
        short.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val recharge = shadowOf(app).nextStartedActivity
        assertEquals(RechargeActivity::class.java.name, recharge.component!!.className)
        // That recharge's result page (as the recharge opens it) brings the top-up back.
        val page = Robolectric.buildActivity(PageStatusActivity::class.java, Intent(app, PageStatusActivity::class.java)
            .putExtra("page_status", PageStatusActivity.Status.PAYMENT_SUCCESSFUL.code)
            .putExtra("payment_type", recharge.getStringExtra("from_type"))).setup().get()
        page.findViewById<View>(R.id.btn_bottom).performClick()
        assertEquals(TopUpDataActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // A method picked before the screen is built again: the reloaded list checks the balance, and Buy pays with it.
        tapRow(root, "Crypto (MixPay)", R.id.rlPayment)
        topUp.recreate()
        val again = topUp.get().window.decorView
        idleUntil { visibleTexts(again).containsAll(listOf("1 GB - 7 days", "Crypto (MixPay)")) }
        tapRow(again, "1 GB - 7 days", R.id.rl_root)
        topUp.get().findViewById<View>(R.id.btBuy).performClick()
        val result = startNext(topUp)
        assertEquals(app.getString(R.string.pay_success), result.get().findViewById<TextView>(R.id.tv_tip_title).text.toString())
        assertEquals(30000, repo.getUserInfo(UserInfoRequest(email)).blockingFirst().obj!!.balance)   // 7.00 - 4.00
    }
}
