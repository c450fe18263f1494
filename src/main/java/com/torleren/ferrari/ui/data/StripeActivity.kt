/*
 * Reads the client secret, order id, payment type and return page from the launching Intent. When
 * the pay button is pressed, it confirms the typed card through the replaceable stripeConfirm
 * function. Only a confirmed card leads to the server call that executes the payment. A
 * confirmation refusal, a server success and a server failure each open PageStatusActivity and
 * close this screen. A network error instead leaves the screen open after the shared handler has
 * run.
 */
package com.torleren.ferrari.ui.data

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import app.cache.AppCache
import app.config.AppComponents
import app.dialogs.PaymentHelper
import app.error.ActivityErrorHandler
import com.google.android.material.button.MaterialButton
import com.jetfi.wifiesim.R
import com.torleren.ferrari.net.service.model.request.ExecutePaymentRequest
import com.torleren.ferrari.ui.account.PageStatusActivity
import com.torleren.ferrari.ui.basic.LoadingActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * Pays a created order by card through Stripe (payment method 6). The order's token is Stripe's
 * client secret. Stripe's SDK is not part of this build: [Launcher.stripeConfirm] stands in for its
 * confirmation and answers "not paid" unless a test sets it. A confirmed payment is then executed
 * with the server (payment, top-up or top-up order by type) and the result shown as on
 * CreditCardActivity.
 */
class StripeActivity : LoadingActivity() {
    /**
     * Channel number sent in every ExecutePaymentRequest built by this screen.
     */
    private val paymentChannel = 6
    private var disposable: Disposable? = null
    private var token: String? = null
    private var orderId: String? = null
    /**
     * 0 executes a payment, 1 a top-up, and any other value confirms a pay order; 2 also moves
     * orderId to a later request field.
     */
    private var paymentType = 0
    private var jumpPage: String? = null

    companion object Launcher {
        /** Stand-in for Stripe's confirmPayment(clientSecret, card): true means paid. Unpaid by default. */
        @JvmStatic
        var stripeConfirm: (clientSecret: String, card: String) -> Boolean = { _, _ -> false }

        fun start(context: Activity, token: String, orderId: String, paymentType: Int, jumpPage: String?) {
            val intent = Intent(context, StripeActivity::class.java)
            intent.putExtra("token", token)
            intent.putExtra("order_id", orderId)
            intent.putExtra("payment_type", paymentType)
            intent.putExtra("jump_page", jumpPage)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stripe)
        setMainTitle(getString(R.string.credit_card))
        token = intent.getStringExtra("token")
        orderId = intent.getStringExtra("order_id")
        paymentType = intent.getIntExtra("payment_type", 0)
        jumpPage = intent.getStringExtra("jump_page")
        findViewById<MaterialButton>(R.id.btn_payment).setOnClickListener {
            val card = findViewById<EditText>(R.id.cardInputWidget).text.toString().trim()
            // An empty card field ignores the tap without showing any message.
            if (card.isEmpty()) return@setOnClickListener
            showLoadingMessage(getString(R.string.payment_processing))
            // A missing token is passed to the confirmation as an empty secret.
            if (stripeConfirm(token ?: "", card)) {
                executePayment()
            } else {
                // A refused confirmation never reaches the server and goes straight to the failed
                // page.
                dismissLoading()
                PageStatusActivity.launch(this, PageStatusActivity.Status.PAYMENT_FAILED.code)
                finish()
            }
        }
    }

    private fun executePayment() {
        val account = AppCache.getAccount(this)
        // For type 2 the order id fills the later field and the first order field is null. Every
        // other type puts the order id first.
        val request = if (paymentType == 2) {
            ExecutePaymentRequest(account, null, token, paymentChannel, null, orderId, null)
        } else {
            ExecutePaymentRequest(account, orderId, token, paymentChannel, null, null, null)
        }
        val store = AppComponents.getInstance(this).sessionStore
        // Type 2 and any unknown type both go to payOrderConfirm.
        val result = when (paymentType) {
            0 -> store.executePayment(request)
            1 -> store.executeTopUp(request)
            else -> store.payOrderConfirm(request)
        }
        disposable = result.observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                dismissLoading()
                if (response.success) {
                    if (paymentType == 1) {
                        // Top-ups call ensureUserInfo with an empty callback before the success
                        // page opens.
                        PaymentHelper.ensureUserInfo(this) { }
                        // Only plan_credit and plan_credit_top_up pass through as the page type.
                        // For example, plan_credit_top_up stays as it is, while null or any other
                        // value becomes credit. The !! cannot fail here because jumpPage has just
                        // matched one of the two strings.
                        val type = if (jumpPage == "plan_credit" || jumpPage == "plan_credit_top_up") jumpPage!! else "credit"
                        PageStatusActivity.launchWithPaymentType(this, PageStatusActivity.Status.PAYMENT_SUCCESSFUL.code, type)
                    } else {
                        PageStatusActivity.launchWithPaymentType(this, PageStatusActivity.Status.PAYMENT_SUCCESSFUL.code, "normal")
                    }
                } else {
                    PageStatusActivity.launch(this, PageStatusActivity.Status.PAYMENT_FAILED.code)
                }
                // Closes this screen once either the success page or the failed page has been
                // opened.
                finish()
            }, object : ActivityErrorHandler(this) {
                // Network errors do not finish the activity, so the screen stays open and the pay
                // button can be pressed again.
                override fun accept(t: Throwable) {
                    super.accept(t)
                    dismissLoading()
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the server call so its callback cannot reach a destroyed activity.
        disposable?.dispose()
    }
}
