package jobs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.adapter.PaymentAdapter
import app.config.AppComponents
import com.jetfi.wifiesim.R
import com.torleren.ferrari.net.service.model.data.PaymentsModel
import com.torleren.ferrari.net.service.model.data.WalletModel
import com.torleren.ferrari.net.service.model.request.AsynOrderStatusRequest
import com.torleren.ferrari.net.service.model.request.UserInfoRequest
import com.torleren.ferrari.ui.data.DataDetailsActivity
import com.torleren.ferrari.ui.data.PaymentActivity
import com.torleren.ferrari.ui.data.RechargeActivity
import com.torleren.ferrari.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import start.device
import start.esimDevice
import start.idleUntil
import start.newCustomer
import start.shownDialog
import start.startNext
import start.tapRow
import start.visibleTexts

/** Job 6: Buy on an area's plans opens the payment methods; the credit balance or the web payment page pays, Stripe's refusal
 *  or a return from Alipay without paying leaves the order unpaid; the result page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1500dp")   // a tall phone: every method on one screen
class Job06PaymentTest {
    private val app = RuntimeEnvironment.getApplication()
    private val email = "buyer${System.nanoTime()}@jobs.example"
    private val repo get() = AppComponents.getInstance(app).sessionStore

    @Before fun setUp() {
        device()
        esimDevice()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        newCustomer(email)                                   // 10.00 credit
        repo.getUserInfo(UserInfoRequest(email)).blockingFirst()   // the balance the app holds, as sign-in fetches it
    }

    /** Japan's plans with [volume] MB for [day] days preselected, as the area lists open them, and Buy tapped. */
    private fun paymentScreen(volume: Long, day: Int): ActivityController<out Activity> {
        val details = Robolectric.buildActivity(DataDetailsActivity::class.java, Intent(app, DataDetailsActivity::class.java)
            .putExtra("areaId", 50).putExtra("areaName", "Japan").putExtra("packageVolume", volume).putExtra("day", day)).setup()
        idleUntil { details.get().findViewById<View>(R.id.ll).visibility == View.VISIBLE }
        details.get().findViewById<View>(R.id.btBuy).performClick()
        return startNext(details)
    }

    private fun ActivityController<out Activity>.root() = get().window.decorView

    @Test fun theCreditBalancePaysWhatItCoversAndOffersARechargeWhenShort() {
        var pay = paymentScreen(5120, 30)
        idleUntil { visibleTexts(pay.root()).contains("PayPal") }
        val texts = visibleTexts(pay.root())
        assertTrue(texts.toString(), texts.containsAll(listOf("Japan", "5 GB - 30 days", "$19.00", "Credit balance", "($10.00)", "Insufficient balance",
            "Credit card", "Card (Stripe)", "Alipay", "Crypto (MixPay)")))
        assertEquals(1, texts.count { it == "$19.00" })     // no promotion: one price
        assertEquals(listOf("($10.00)"), texts.filter { it.startsWith("(") })   // a balance on the credit row alone
        assertFalse(texts.contains("EVERY"))
        // A row the list reuses for another method shows that method's own state: selectable after a credit row that may
        // not pay, without the flag of a flagged one.
        val methods = PaymentAdapter(pay.get(), 45000).apply { setPaymentList(arrayListOf(
            PaymentsModel().apply { id = 5; title = "Credit balance"; obj = WalletModel().apply { balance = 100000; rightUserCreditPayment = false } },
            PaymentsModel().apply { id = 9; title = "Enterprise credit"; flag = "RECOMMEND"; obj = WalletModel().apply { balance = 100000 } },
            PaymentsModel().apply { id = 1; title = "PayPal" })) }
        val row = methods.createViewHolder(pay.get().findViewById(R.id.listView), 0)
        (0..2).forEach { methods.bindViewHolder(row, it) }
        assertEquals(listOf(true, View.GONE), listOf(row.itemLayout.isEnabled, row.flagLayout.visibility))
        pay.get().findViewById<View>(R.id.btBuy).performClick()
        val short = shownDialog() as AlertDialog
        assertEquals(app.getString(R.string.balance_insufficient_view_message), short.findViewById<TextView>(android.R.id.message)!!.text.toString())
        short.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val recharge = shadowOf(app).nextStartedActivity
        assertEquals(RechargeActivity::class.java.name, recharge.component!!.className)
        assertEquals("plan_credit", recharge.getStringExtra("from_type"))
        // Back from the recharge (the result page starts this screen again), the methods reload with the first checked, and Buy
        // pays with the checked one, not with a row tapped before.
        tapRow(pay.root(), "Card (Stripe)", R.id.rlPayment)
        pay.newIntent(Intent(app, PaymentActivity::class.java))
        idleUntil { pay.get().findViewById<RecyclerView>(R.id.listView).getChildAt(0).findViewById<CheckBox>(R.id.cb).isChecked }
        pay.get().findViewById<View>(R.id.btBuy).performClick()
        idleUntil { shownDialog() != null }
        assertEquals(app.getString(R.string.balance_insufficient_view_message), (shownDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString())

        pay = paymentScreen(1024, 7)
        assertTrue(visibleTexts(pay.root()).containsAll(listOf("$4.50", "$5.00")))   // the promotion's price, the original struck through
        pay.get().findViewById<View>(R.id.btBuy).performClick()
        val result = startNext(pay)
        assertEquals(app.getString(R.string.pay_success), result.get().findViewById<TextView>(R.id.tv_tip_title).text.toString())
        assertEquals(55000, repo.getUserInfo(UserInfoRequest(email)).blockingFirst().obj!!.balance)   // 10.00 - 4.50
        // "Check my eSIM" opens the main screen's eSIM tab and closes the result page.
        result.get().findViewById<View>(R.id.btn_bottom).performClick()
        val main = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals(1, main.getIntExtra("page", 0))
        assertTrue(result.get().isFinishing)
    }

    @Test fun theWebPaymentPageIsConfirmedWithTheServerWhenItReturns() {
        val pay = paymentScreen(1024, 7)
        idleUntil { visibleTexts(pay.root()).contains("PayPal") }
        tapRow(pay.root(), "PayPal", R.id.rlPayment)
        pay.get().findViewById<View>(R.id.btBuy).performClick()
        val web = startNext(pay)
        val orderId = web.get().intent.getStringExtra("orderId")!!
        val payOrderNo = web.get().intent.getStringExtra("url")!!.substringAfterLast('/')
        // The stand-in's payment page: its "Pay" link leads to the return address with the payer.
        val webView = web.get().findViewById<WebView>(R.id.webview)
        val link = Uri.parse("https://return/?paymentId=$payOrderNo&PayerID=PAYER-$payOrderNo")
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
            override fun getUrl() = link
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        val result = startNext(web)
        assertEquals(app.getString(R.string.pay_success), result.get().findViewById<TextView>(R.id.tv_tip_title).text.toString())
        assertEquals("PAID", repo.getAsynOrderStatus(AsynOrderStatusRequest(email, orderId)).blockingFirst().obj!!.payStatus)
        assertEquals(100000, repo.getUserInfo(UserInfoRequest(email)).blockingFirst().obj!!.balance)    // the balance untouched
    }

    @Test fun aCardPaymentStripeRefusesStaysUnpaid() {
        val pay = paymentScreen(1024, 7)
        idleUntil { visibleTexts(pay.root()).contains("Card (Stripe)") }
        tapRow(pay.root(), "Card (Stripe)", R.id.rlPayment)
        pay.get().findViewById<View>(R.id.btBuy).performClick()
        val stripe = startNext(pay)
        val orderId = stripe.get().intent.getStringExtra("order_id")!!
        stripe.get().findViewById<EditText>(R.id.cardInputWidget).setText("4000 0000 0000 0002")
        stripe.get().findViewById<View>(R.id.btn_payment).performClick()
        val result = startNext(stripe)
        assertEquals(app.getString(R.string.payment_failed), result.get().findViewById<TextView>(R.id.tv_tip_title).text.toString())
        assertEquals("NONPAY", repo.getAsynOrderStatus(AsynOrderStatusRequest(email, orderId)).blockingFirst().obj!!.payStatus)
    }

    @Test fun backFromAlipayTheOrderStatusIsAskedAndAnUnpaidOrderTold() {
        val alipay = Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startApp"))
        shadowOf(app.packageManager).addResolveInfoForIntent(alipay, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.eg.android.AlipayGphone"; name = "Pay" } })
        val pay = paymentScreen(1024, 7)
        idleUntil { visibleTexts(pay.root()).contains("Alipay") }
        tapRow(pay.root(), "Alipay", R.id.rlPayment)
        pay.get().findViewById<View>(R.id.btBuy).performClick()
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("alipays", shadowOf(app).nextStartedActivity.data!!.scheme)   // the order's token, to the Alipay app
        pay.pause().stop()                                   // Alipay in front; the user comes back without paying
        pay.restart().start().resume()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.recharge_failure), ShadowToast.getTextOfLatestToast())
    }
}
