/*
 * Collects card details through a card input component and submits them as a payment, top-up or
 * order confirmation, then sends the user to a status page. The launcher puts the order id,
 * payment type, jump page and price into the intent, and initCardComponent reads them back before
 * building the component from the first payment method in a bundled asset. The component's
 * observer stores encrypted card fields in cardInfo, which the pay button hands to submitPayment.
 * submitPayment picks a request shape and a session store call by payment type and keeps the
 * subscription in disposable, which onDestroy disposes.
 */
package com.torleren.ferrari.ui.data

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Observer
import app.auth.AssetReader
import app.cache.AppCache
import callback.ActionCallback
import dispatch.CallbackDispatcher
import app.config.AppComponents
import app.dialogs.PaymentHelper
import app.error.ActivityErrorHandler
import app.errors.ApiException
import app.errors.ErrorCode
import io.reactivex.android.schedulers.AndroidSchedulers
import com.adyen.checkout.base.model.PaymentMethodsApiResponse
import com.adyen.checkout.card.CardComponent
import com.adyen.checkout.card.CardConfiguration
import com.adyen.checkout.card.CardView
import com.adyen.checkout.core.api.Environment
import com.google.android.material.button.MaterialButton
import com.jetfi.wifiesim.R
import com.torleren.ferrari.App
import com.torleren.ferrari.net.service.model.data.CreditCardInfoModel
import com.torleren.ferrari.net.service.model.request.ExecutePaymentRequest
import com.torleren.ferrari.ui.account.PageStatusActivity
import com.torleren.ferrari.ui.basic.LoadingActivity
import org.json.JSONObject
import java.util.Locale

class CreditCardActivity : LoadingActivity() {

    /**
     * Asset name read by AssetReader in initCardComponent; its text is deserialized as a payment
     * methods response.
     */
    private val paymentMethodsFile =
        "payment.json"

    /**
     * Passed unchanged as the channel in every ExecutePaymentRequest built by submitPayment.
     */
    private val paymentChannel = 4

    /**
     * Holds the subscription made in submitPayment, so onDestroy can dispose it and stop results
     * from reaching a destroyed activity.
     */
    private var disposable: io.reactivex.disposables.Disposable? = null

    private var orderId: String? = null

    /**
     * Assigned only by the component observer, and only when the card state is valid; while null,
     * pay button taps do nothing.
     */
    private var cardInfo: CreditCardInfoModel? = null

    /**
     * Read from the "payment_type" extra, defaulting to 0; it selects both the request shape and
     * the session store call.
     */
    private var paymentType: Int = 0

    /**
     * Consulted only after a successful payment whose type is 1, to pick the status page's payment
     * type.
     */
    private var jumpPage: String? = null

    /**
     * Sent in the request only when paymentType is 2.
     */
    private var price: Int? = 0

    companion object Launcher {

        /**
         * The extra keys written here must match the ones read in initCardComponent, or the
         * activity sees null or 0.
         */
        fun start(context: Activity, orderId: String, paymentType: Int, jumpPage: String?, price: Int) {
            val intent = Intent(context, CreditCardActivity::class.java)
            intent.putExtra("order_id", orderId)
            intent.putExtra("payment_type", paymentType)
            intent.putExtra("jump_page", jumpPage)
            intent.putExtra("price", price)
            context.startActivity(intent)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_credit_card)

        setMainTitle(getString(R.string.credit_card))

        initCardComponent()

        initPayButton()
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
    }

    private fun initCardComponent() {

        val layout = findViewById<CardView>(R.id.credit_card)
        // Extras are read here rather than in onCreate; a missing string extra gives null and a
        // missing int gives 0.
        orderId = intent.getStringExtra("order_id")
        paymentType = intent.getIntExtra("payment_type", 0)
        jumpPage = intent.getStringExtra("jump_page")
        price = intent.getIntExtra("price", 0)
        //The card component configuration
        val cardConfiguration = CardConfiguration.Builder(
            this,
            getString(R.string.adyen_key)
        )
            .setEnvironment(Environment.TEST)
            .setShopperLocale(Locale.getDefault())
            .setShowStorePaymentField(false)
            .setHolderNameRequire(true)
            .build()


        // If the asset can't be read, the method returns before any component is attached, so
        // cardInfo stays null and paying is impossible.
        val json = AssetReader.readAsset(paymentMethodsFile, this) ?: return
        val paymentMethods = PaymentMethodsApiResponse.SERIALIZER.deserialize(
            JSONObject(json)
        )
        //The first payment method available
        val paymentMethod = paymentMethods.paymentMethods?.get(0) ?: return


        //Card component
        val cardComponent = CardComponent.PROVIDER.get(
            this, paymentMethod, cardConfiguration
        )

        // Binds the component to the card view with this activity as lifecycle owner.
        layout.attach(cardComponent, this)

        // Runs on each state change; holderName falls back to an empty string while the encrypted
        // fields stay nullable.
        cardComponent.observe(this, Observer { t ->
            if (t.isValid) {
                val card = t.data
                val number = card.paymentMethod?.encryptedCardNumber
                val expiryMonth = card.paymentMethod?.encryptedExpiryMonth
                val expiryYear = card.paymentMethod?.encryptedExpiryYear
                val securityCode = card.paymentMethod?.encryptedSecurityCode
                val holderName = card.paymentMethod?.holderName ?: ""
                cardInfo =
                    CreditCardInfoModel(
                        number,
                        expiryMonth,
                        expiryYear,
                        securityCode,
                        holderName
                    )
            }
        })
    }

    private fun initPayButton() {
        // Each tap with a valid card shows the loading message and sends a new request.
        findViewById<MaterialButton>(R.id.btn_payment).setOnClickListener {
            cardInfo?.run {
                showLoadingMessage(getString(R.string.payment_processing))
                submitPayment(this)
            }
        }
    }

    private fun submitPayment(cardInfo: CreditCardInfoModel) {

        val account = AppCache.getAccount(App.appContext)
        var executePaymentRequest: ExecutePaymentRequest
        // Type 2 sends a null second argument and puts orderId and price in the last two slots;
        // other types put orderId second, and a null orderId returns before any request is sent.
        if (paymentType == 2) {
            executePaymentRequest = ExecutePaymentRequest(
                account,
                null,
                "",
                paymentChannel,
                cardInfo,
                orderId,
                price
            )
        } else {
            executePaymentRequest = ExecutePaymentRequest(
                account,
                orderId ?: return,
                "",
                paymentChannel,
                cardInfo,
                null,
                null
            )
        }
        val sessionStore = AppComponents.getInstance(this).sessionStore
        // For example, type 0 calls executePayment, 1 calls executeTopUp, and 2 or any other value
        // calls payOrderConfirm.
        val result = when (paymentType) {
            0 -> {
                sessionStore.executePayment(executePaymentRequest)
            }
            1 -> {
                sessionStore.executeTopUp(executePaymentRequest)
            }
            else -> {
                sessionStore.payOrderConfirm(executePaymentRequest)
            }
        }
        // Results are moved to the main thread because both handlers dismiss loading and start
        // activities.
        disposable = result.observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { orderResponse ->
                    dismissLoading()
                    if (orderResponse.success) {
                        // On success the status page opens only after a 1000 ms delay, run on the
                        // main thread as isMainThread requests.
                        CallbackDispatcher.getInstance().postDelayed(object : ActionCallback() {
                            override fun isMainThread(): Boolean {
                                return true
                            }

                            override fun execute(): Boolean {
                                // For type 1, jumpPage "plan_credit_top_up" is passed through as
                                // is, while null or any unlisted value becomes "credit".
                                if (paymentType == 1) {
                                    PaymentHelper.ensureUserInfo(this@CreditCardActivity) { }
                                    when (jumpPage) {
                                        "plan_credit" -> {
                                            PageStatusActivity.launchWithPaymentType(
                                                this@CreditCardActivity,
                                                PageStatusActivity.Status.PAYMENT_SUCCESSFUL.code,
                                                "plan_credit"
                                            )
                                        }
                                        "plan_credit_top_up" -> {
                                            PageStatusActivity.launchWithPaymentType(
                                                this@CreditCardActivity,
                                                PageStatusActivity.Status.PAYMENT_SUCCESSFUL.code,
                                                "plan_credit_top_up"
                                            )
                                        }
                                        else -> {
                                            PageStatusActivity.launchWithPaymentType(
                                                this@CreditCardActivity,
                                                PageStatusActivity.Status.PAYMENT_SUCCESSFUL.code,
                                                "credit"
                                            )
                                        }
                                    }
                                } else {
                                    PageStatusActivity.launchWithPaymentType(
                                        this@CreditCardActivity,
                                        PageStatusActivity.Status.PAYMENT_SUCCESSFUL.code,
                                        "normal"
                                    )
                                }
                                // Finishing after the launch takes this screen out of the back
                                // stack once the status page shows.
                                finish()
                                return true
                            }

                        }, 1000)
                    } else {
                        // A response with success false goes straight to the failed page with no
                        // delay.
                        PageStatusActivity.launch(
                            this@CreditCardActivity,
                            PageStatusActivity.Status.PAYMENT_FAILED.code
                        )
                        finish()
                    }
                },
                object : ActivityErrorHandler(this) {

                    override fun accept(throwable: Throwable) {
                        // The base handler sees the throwable first; loading is dismissed
                        // afterwards.
                        super.accept(throwable)
                        dismissLoading()
                        if (throwable is ApiException) {
                            // Only an ApiException whose code contains this ErrorCode's code leads
                            // to the failed page; any other error leaves the activity open so the
                            // user can tap pay again.
                            if (throwable.code?.contains(ErrorCode.RT_NOBEL_ERROR_3003.code) == true) {
                                PageStatusActivity.launch(
                                    this@CreditCardActivity,
                                    PageStatusActivity.Status.PAYMENT_FAILED.code
                                )
                                finish()
                            }
                        }
                    }
                }
            );
    }
}
