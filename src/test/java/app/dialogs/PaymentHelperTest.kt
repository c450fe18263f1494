/*
 * Each test installs a dynamic proxy as the repository's API: feed answers the named methods with
 * one reply and leaves every other method pending, while calls records each method name. setUp
 * runs the io and main Rx schedulers on the test thread and stores a device id, account and token;
 * tearDown resets those hooks. A fresh host activity per case keeps started activities and
 * finishing state apart, and next idles the main looper before reading what the host started.
 * Assertions then read started activities, their extras and request codes, toasts and the latest
 * dialog.
 */
package app.dialogs

import android.content.Context
import android.provider.Settings
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import app.cache.AppCache
import app.config.AppComponents
import app.network.RedteaGoRepository
import app.network.api.RedteaGoApi
import com.jetfi.wifiesim.R
import com.torleren.ferrari.net.service.model.data.AsynOrderStatusModel
import com.torleren.ferrari.net.service.model.data.CreatePaymentModel
import com.torleren.ferrari.net.service.model.request.CreatePaymentRequest
import com.torleren.ferrari.net.service.model.response.AsynOrderStatusResponse
import com.torleren.ferrari.net.service.model.response.CreatePaymentResponse
import com.torleren.ferrari.ui.account.PageStatusActivity
import com.torleren.ferrari.ui.basic.BaseActivity
import com.torleren.ferrari.ui.data.CreditCardActivity
import com.torleren.ferrari.ui.data.StripeActivity
import com.torleren.ferrari.ui.data.WebPayActivity
import io.reactivex.Observable
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Proxy

/**
 * PaymentHelper: which screen each payment method opens once the order exists, and how the order
 * status (PAID / NONPAY) ends a payment. The server's replies are fed in through the repository's API.
 */
@RunWith(RobolectricTestRunner::class)
class PaymentHelperTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so calls starts empty; several feed calls in one
     * test append to the same list.
     */
    private val calls = mutableListOf<String>()

    @Before fun setUp() {
        // Trampoline schedulers make subscribeOn and observeOn run inline, so a reply is handled
        // before the helper call returns.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        AppCache.saveAccount(ctx, "ann@example.com")
        AppCache.saveToken(ctx, "tok")
    }

    @After fun tearDown() {
        RxJavaPlugins.reset()
        RxAndroidPlugins.reset()
    }

    /** Answers each API method by name with the given reply. */
    private fun feed(vararg replies: Pair<String, Any>) {
        // A method named twice keeps the last reply.
        val map = mapOf(*replies)
        val api = Proxy.newProxyInstance(RedteaGoApi::class.java.classLoader, arrayOf(RedteaGoApi::class.java)) { _, m, _ ->
            calls.add(m.name)
            // Methods without a reply get never(), so their flow waits and nothing after the
            // request happens.
            map[m.name]?.let { Observable.just(it) } ?: Observable.never<Any>()
        }
        RedteaGoRepository::class.java.getDeclaredField("api").apply { isAccessible = true }
            .set(AppComponents.getInstance(ctx).sessionStore, api)
    }

    /**
     * msg carries the code so a toast can be traced to its reply, and the distinct orderId and
     * payOrderNo show which one the helper passes on.
     */
    private fun created(ok: Boolean = true, code: String = "SUCCESS") = CreatePaymentResponse().apply {
        success = ok; this.code = code; msg = "m-$code"
        obj = CreatePaymentModel().apply { orderId = "ord-1"; payOrderNo = "pay-1"; token = "https://pay.example/t/1" }
    }

    private fun status(payStatus: String) = AsynOrderStatusResponse().apply {
        success = true; code = "SUCCESS"; obj = AsynOrderStatusModel().apply { this.payStatus = payStatus }
    }

    /**
     * Only the payment method code changes between requests.
     */
    private fun request(method: Int) = CreatePaymentRequest("ann@example.com", "id", 1500, 1, 2, method, 3, null, null)

    private fun host(): BaseActivity = Robolectric.buildActivity(BaseActivity::class.java).setup().get()

    /**
     * Returns null when the host started nothing.
     */
    private fun next(act: BaseActivity): Intent? {
        ShadowLooper.idleMainLooper()
        return shadowOf(act).nextStartedActivity
    }

    @Test fun eachMethodCodeOpensItsPaymentScreen() {
        // Both create endpoints answer, whichever one the order type uses.
        feed("createDataPlanOrder" to created(), "createTopUpOrder" to created())
        for ((code, screen) in listOf(4 to CreditCardActivity::class.java, 6 to StripeActivity::class.java,
                1 to WebPayActivity::class.java, 12 to WebPayActivity::class.java)) {
            val act = host()
            PaymentHelper.createPaymentAndRoute(act, code, request(code), 0, "plan") {}
            val it = next(act)!!
            assertEquals("code $code", screen.name, it.component!!.className)
            // The host stays open while its payment screen runs.
            assertFalse(act.isFinishing)
        }
        // Card and web pages get the order; the web page opens the order's token as its URL.
        val act = host()
        PaymentHelper.createPaymentAndRoute(act, 1, request(1), 0, "plan") {}
        val web = shadowOf(act).nextStartedActivityForResult
        // The web page is started for a result with request code 999.
        assertEquals(999, web.requestCode)
        assertEquals("https://pay.example/t/1", web.intent.getStringExtra("url"))
        assertEquals("ord-1", web.intent.getStringExtra("orderId"))
        // A top-up order (type 2) is identified by its pay order number.
        val card = host()
        PaymentHelper.createPaymentAndRoute(card, 4, request(4), 2, "plan") {}
        assertEquals("pay-1", next(card)!!.getStringExtra("order_id"))
    }

    @Test fun creditMethodsNeedNoPaymentPage() {
        feed("createDataPlanOrder" to created())
        // Codes 5 and 9 go straight to the success page and finish the host, with no payment
        // screen between.
        for (code in listOf(5, 9)) {
            val act = host()
            PaymentHelper.createPaymentAndRoute(act, code, request(code), 0, null) {}
            val it = next(act)!!
            assertEquals(PageStatusActivity::class.java.name, it.component!!.className)
            assertEquals(PageStatusActivity.Status.PAYMENT_SUCCESSFUL.code, it.getStringExtra("page_status"))
            assertTrue(act.isFinishing)
        }
    }

    @Test fun aRefusedOrderShowsTheFailurePageExceptForCredit() {
        feed("createDataPlanOrder" to created(false, "RT_NOBEL_ERROR_3003"))
        val act = host()
        PaymentHelper.createPaymentAndRoute(act, 4, request(4), 0, null) {}
        // For card code 4, a refused order opens the status page with PAYMENT_FAILED.
        assertEquals(PageStatusActivity.Status.PAYMENT_FAILED.code, next(act)!!.getStringExtra("page_status"))

        feed("createDataPlanOrder" to created(false, "RT_NOBEL_ERROR_6008"))
        val credit = host()
        // For credit code 5, a refusal opens nothing and shows the reply's msg as a toast instead.
        PaymentHelper.createPaymentAndRoute(credit, 5, request(5), 0, null) {}
        ShadowLooper.idleMainLooper()
        assertNull(shadowOf(credit).nextStartedActivity)
        assertEquals("m-RT_NOBEL_ERROR_6008", ShadowToast.getTextOfLatestToast())
    }

    @Test fun orderStatusPaidOpensTheSuccessPageAndNonpayOnlyTells() {
        // Both status endpoints answer PAID, whichever one each order type uses.
        feed("asynOrderStatus" to status("PAID"), "asynCreditPlanStatus" to status("PAID"))
        val act = host()
        PaymentHelper.queryOrderStatus(act, "ord-1", 0, null)
        next(act)!!.let {
            assertEquals(PageStatusActivity.Status.PAYMENT_SUCCESSFUL.code, it.getStringExtra("page_status"))
            // Type 0 with no flow marks the success page as normal.
            assertEquals("normal", it.getStringExtra("payment_type"))
        }
        // A credit top-up keeps the flow it came from.
        PaymentHelper.queryOrderStatus(act, "ord-1", 1, "plan_credit")
        assertEquals("plan_credit", next(act)!!.getStringExtra("payment_type"))

        // Without an order there is nothing to ask, and the loading dialog closes again.
        PaymentHelper.queryOrderStatus(act, null, 0, null)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        // Both spellings of the unpaid status are expected to behave the same.
        for (unpaid in listOf("NONPAY", "NO_PAY")) {
            feed("asynDataPlanStatus" to status(unpaid))
            val top = host()
            // Only asynDataPlanStatus answers, so type 2 must query that endpoint; any other would
            // leave the flow pending with no toast.
            PaymentHelper.queryOrderStatus(top, "pay-1", 2, null)
            // An unpaid order opens no page; the recharge_failure toast is its only outcome.
            assertNull(next(top))
            assertEquals(ctx.getString(R.string.recharge_failure), ShadowToast.getTextOfLatestToast())
        }
    }

    @Test fun alipayOpensTheTokenOrTheStoreListing() {
        feed("createDataPlanOrder" to created(), "createTopUpOrder" to created())
        val act = host()
        // Method code 2 with no wallet app installed opens its store listing, and payOrderNo keeps
        // orderId for type 0.
        PaymentHelper.createPayment(act, request(2), 0, null)
        assertEquals("market://details?id=com.eg.android.AlipayGphone", next(act)!!.data.toString())
        assertEquals("ord-1", PaymentHelper.payOrderNo)

        // Registering an activity for the wallet's URI scheme makes the app count as installed.
        shadowOf(ctx.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startApp")),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.eg.android.AlipayGphone"; name = "Pay" } })
        PaymentHelper.createPayment(act, request(2), 2, null)
        val pay = shadowOf(act).nextStartedActivityForResult
        // With the app present, the order token opens as the intent's data, started for request
        // code 1001, and payOrderNo now holds pay-1 for type 2.
        assertEquals(1001, pay.requestCode)
        assertEquals("https://pay.example/t/1", pay.intent.data.toString())
        assertEquals("pay-1", PaymentHelper.payOrderNo)
    }

    @Test fun aWebPaymentChecksTheStatusOfItsOwnPaymentType() {
        feed("asynCreditPlanStatus" to status("PAID"))
        // The intent carries payment type 1 and a plan_credit value.
        val intent = Intent(ctx, WebPayActivity::class.java).putExtra("url", "https://mixpay.me/pay/1")
            .putExtra("orderId", "ord-1").putExtra("payment_type", 1).putExtra("plan_credit", "plan_credit_top_up")
        val web = Robolectric.buildActivity(WebPayActivity::class.java, intent).setup().get()
        web.startCheckOrderStatus()
        ShadowLooper.idleMainLooper()
        // Only asynCreditPlanStatus is called, so payment type 1 selects that endpoint.
        assertEquals(listOf("asynCreditPlanStatus"), calls)
        // The plan_credit value is passed on to the next page as its payment_type.
        assertEquals("plan_credit_top_up", shadowOf(web).nextStartedActivity.getStringExtra("payment_type"))
    }
}
