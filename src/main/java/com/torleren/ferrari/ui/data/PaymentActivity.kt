/*
 * Shows a checkout screen for a chosen plan. It reads the payment methods and plan price from the
 * launch intent, lists them in a RecyclerView with one method preselected, and on the buy button
 * asks for the notification permission before building a CreatePaymentRequest and handing it to
 * PaymentHelper. The two credit methods are first checked against the cached user balance;
 * consumers who are short are offered a recharge screen, and other users get a toast.
 * selectPosition is shared by the adapter click listener, the buy handler, onNewIntent and the
 * saved instance state. PaymentHelper.lastPaymentType ties pay to onRestart, which re-queries the
 * order status only after an Alipay payment.
 */
package com.torleren.ferrari.ui.data

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import io.reactivex.disposables.Disposable

import app.adapter.PaymentAdapter
import com.google.android.material.dialog.MaterialAlertDialogBuilder as DialogBuilder
import app.auth.SystemInfoUtil
import app.auth.UserInfoUpdater
import app.cache.AppCache
import app.config.PaymentMethod
import app.dialogs.PaymentHelper
import app.dialogs.UiUtils
import logging.AppLogger

import com.jetfi.wifiesim.R
import com.torleren.ferrari.net.service.model.data.PaymentsModel
import com.torleren.ferrari.net.service.model.data.PlanPriceModel
import com.torleren.ferrari.net.service.model.enums.PaymentFlags
import com.torleren.ferrari.net.service.model.request.CreatePaymentRequest
import com.torleren.ferrari.net.service.model.response.PaymentsResponse
import com.torleren.ferrari.ui.basic.LoadingActivity

import kotlinx.android.synthetic.main.activity_payment.*
import kotlinx.android.synthetic.main.activity_payment.planType as planTypeView

class PaymentActivity : LoadingActivity() {
    /**
     * Filled from the intent, then cleared and refilled in place by onNewIntent, so the adapter is
     * handed this same reference again there.
     */
    private var payments: ArrayList<PaymentsModel>? = null
    private var planPriceModel: PlanPriceModel? = null

    /**
     * Built only by prepareRequest, which needs a token and an account; while it is null, pay does
     * nothing.
     */
    private var paymentRequest: CreatePaymentRequest? = null
    private var selectedVolumeId: Int = 0

    private var disposable3: Disposable? = null

    /**
     * Overwritten with the selected method's id on every buy tap that gets past the permission
     * check.
     */
    private var paymentType: Int = 2

    private var planType: String? = null

    private var areaName: String? = null

    /**
     * Index into payments, where null is treated as 0 by the buy handler; it is restored in
     * onCreate and set by adapter clicks and onNewIntent.
     */
    private var selectPosition: Int? = null

    private var paymentAdapter: PaymentAdapter? = null

    /**
     * The keys match those written by start(); a missing volume id becomes 0.
     */
    private fun readIntentExtras() {
        payments = intent.getParcelableArrayListExtra(PAYMENTS_KEY)
        planPriceModel = intent.getParcelableExtra(PLAN_PRICE_MODEL_KEY)
        selectedVolumeId = intent.getIntExtra(SELECTED_VOLUME_KEY, 0)
        planType = intent.getStringExtra(PLAN_TYPE)
        areaName = intent.getStringExtra(AREANAME)
    }

    @SuppressLint("SetTextI18n")
    private fun setupViews() {
        val activity = this
        payments?.let {
            // Credit stays enabled unless the REDTEAGO_CREDIT entry explicitly reports
            // rightUserCreditPayment as false, so a null obj leaves it enabled.
            var isCreditEnabled = true
            for (element in it) {
                if (element.id == PaymentMethod.REDTEAGO_CREDIT.code) {
                    if (element.obj?.rightUserCreditPayment == false) {
                        isCreditEnabled = false
                    }
                }
            }

            // The effective price falls back to originalPrice when price is 0 or the model is
            // null: price 0 with originalPrice 1500 gives 1500, and price 1200 gives 1200.
            val originalPrice = if (planPriceModel?.price ?: 0 == 0) {
                planPriceModel?.originalPrice ?: 0
            } else {
                planPriceModel?.price ?: 0
            }
            val balance = AppCache.getUserInfo(this)?.balance ?: 0
            // With credit payment disabled, preselect the second method when the balance covers the price
            if (!isCreditEnabled && it.size > 1 && balance > originalPrice) {
                // The balance must strictly exceed the price. For example, with a balance of 2000
                // and a price of 1500, index 1 is checked, but a balance of exactly 1500 falls
                // through to the first method.
                it[1].isChecked = true
                selectPosition = 1
            } else {
                it.firstOrNull()?.isChecked = true
            }
            // The adapter receives the same effective price that the balance checks use.
            paymentAdapter = PaymentAdapter(activity, originalPrice)
            paymentAdapter?.setPaymentList(it)
            listView.layoutManager = LinearLayoutManager(this)
            listView.adapter = paymentAdapter


            planPriceModel?.let {
                // A nonzero price is a discounted price, so both prices are shown with the
                // original one struck through; otherwise only the original price is shown.
                if (it.price != 0) {
                    tvPurchasePrice.text =
                        getString(
                            R.string.purchase_price,
                            UiUtils.toDollarString(it.price)
                        )
                    tvOriginalPrice.text = getString(
                        R.string.purchase_price,
                        UiUtils.toDollarString(it.originalPrice)
                    )
                    // Strike through the original price
                    tvOriginalPrice.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG
                } else {
                    tvPurchasePrice.text =
                        getString(
                            R.string.purchase_price,
                            UiUtils.toDollarString(it.originalPrice)
                        )
                    tvOriginalPrice.visibility = android.view.View.GONE
                }

                // Registered only when planPriceModel is present; it records the tapped index that
                // the buy handler later reads.
                paymentAdapter?.setOnItemClickListener {
                    selectPosition = it
                }
            }
        }
        tv_areaName?.text = areaName

        planTypeView?.text = planType

        btBuy.setOnClickListener {
            requestPermissionsWithListener(
                arrayOf(
                    Manifest.permission.POST_NOTIFICATIONS,
                ), object : com.torleren.ferrari.ui.basic.BaseActivity.PermissionsListener {
                override fun onPermissionResult(granted: Boolean) {
                // A denied permission silently cancels the purchase.
                if (!granted) {
                    return
                }

                payments?.also {
                    var paymentModel = it[selectPosition ?: 0]
                    paymentType = paymentModel.id
                    planPriceModel?.let {
                        // This must run before pay, because pay reads the paymentRequest field it
                        // sets.
                        prepareRequest(it, paymentType)
                        if (paymentType == PaymentMethod.REDTEAGO_CREDIT.code || paymentType == PaymentMethod.ENTERPRISE_CREDIT.code) {
                            val originalPrice = if (planPriceModel?.price ?: 0 == 0) {
                                planPriceModel?.originalPrice ?: 0
                            } else {
                                planPriceModel?.price ?: 0
                            }
                            val balance =
                                AppCache.getUserInfo(activity)?.balance ?: 0
                            // Unlike the preselection rule, an equal balance is enough here: with
                            // a price of 1500 and a balance of 1500, the payment goes ahead.
                            if (originalPrice > balance) {
                                if (UserInfoUpdater.isConsumer(activity)) {
                                    // On the positive button the dialog opens RechargeActivity
                                    // with the source tag "plan_credit".
                                    DialogBuilder(activity)
                                        .setTitle(getString(R.string.balance_insufficient_view_title))
                                        .setMessage(getString(R.string.balance_insufficient_view_message))
                                        .setNegativeButton(
                                            R.string.cancel,
                                            null
                                        )
                                        .setPositiveButton(
                                            getString(R.string.ok),
                                        ) { _, _ ->
                                            RechargeActivity.Launcher.start(
                                                activity,
                                                "plan_credit"
                                            )
                                        }
                                        .show()
                                } else {
                                    Toast.makeText(
                                        this@PaymentActivity,
                                        getString(R.string.balance_insufficient_tip_label_title),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            } else {
                                pay(paymentModel.id)
                            }

                        } else
                            pay(paymentModel.id)
                    }
                }
            } })
        }

    }

    /**
     * Alipay goes through createPayment and sets lastPaymentType to 1, so onRestart later polls
     * the order status. Every other method sets it to 0 and uses createPaymentAndRoute, whose
     * callback redraws the list.
     */
    private fun pay(id: Int) {
        paymentRequest?.let {
            if (id == PaymentMethod.ALIPAY.code) {
                PaymentHelper.lastPaymentType = 1
                PaymentHelper.createPayment(
                    this,
                    it,
                    0,
                    null,
                )
            } else {
                PaymentHelper.lastPaymentType = 0
                PaymentHelper.createPaymentAndRoute(
                    this,
                    id,
                    it,
                    0,
                    null
                ) {
                    paymentAdapter?.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * When there is no token or no account, the method returns early and leaves any earlier
     * paymentRequest in place.
     */
    private fun prepareRequest(planPriceModel: PlanPriceModel, paymentMethod: Int) {
        val cache = AppCache
        if (!cache.hasToken(this)) {
            return
        }
        // The cost uses price only when it is positive, otherwise originalPrice; for example,
        // price 0 with originalPrice 900 sends 900.
        var cost =
            if (planPriceModel.price > 0) planPriceModel.price else planPriceModel.originalPrice
        val account = cache.getAccount(this) ?: return
        // A null packageId is sent as -1.
        paymentRequest = CreatePaymentRequest(
            account,
            SystemInfoUtil.getAndroidId(),
            cost,
            selectedVolumeId,
            planPriceModel.id,
            paymentMethod,
            planPriceModel.packageId ?: -1,
            planPriceModel.promotionId,
            null,
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)
        setTitleText("")
        setBackIcon(R.drawable.ic_black_back)
        // The saved index is restored before setupViews, which may still overwrite it with 1 when
        // its preselection rule matches.
        selectPosition = savedInstanceState?.getInt(PAYMENT_SELECT_KEY)

        readIntentExtras()

        setupViews()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Resetting to -1 stops a later onRestart from querying an order that belongs to this
        // screen.
        PaymentHelper.lastPaymentType = -1

        disposable3?.dispose()
        PaymentHelper.disposeRequests()
    }

    /**
     * Reloads the payment methods whenever the activity receives a new intent, and then rebuilds
     * the list.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        PaymentHelper.loadPaymentMethods(this) { paymentsResponse: PaymentsResponse ->
            val obj = paymentsResponse.obj
            // On an empty or missing result the current list is kept, and only an error log and a
            // toast are produced.
            if (obj == null || obj.isEmpty()) {
                AppLogger.instance.logError(
                    "PaymentActivity",
                    "paymentsResponse.obj is null "
                )
                showToast(getString(R.string.msg_request_failed))
                return@loadPaymentMethods
            }

            // Move the recommended payment method to the top
            val recommend =
                obj.find { it.flag == PaymentFlags.RECOMMEND.name }
            // For example, the list [A, B(RECOMMEND), C] becomes [B, A, C].
            if (recommend != null) {
                obj.remove(recommend)
                obj.add(0, recommend)
            }
            // If payments was never set from the intent, it stays null and the reloaded methods
            // are not shown.
            payments?.clear()
            payments?.addAll(obj)

            payments?.also {
                val payment = it.firstOrNull()
                // The first method, the recommended one if any, becomes checked and is the one paid with.
                payment?.isChecked = true
                selectPosition = 0

                paymentAdapter?.setPaymentList(it)
            }
        }
    }

    /**
     * This runs only after an Alipay payment (lastPaymentType 1), and checks the order number that
     * PaymentHelper keeps in payOrderNo.
     */
    override fun onRestart() {
        super.onRestart()
        if (PaymentHelper.lastPaymentType == 1) {
            PaymentHelper.queryOrderStatus(
                this,
                PaymentHelper.payOrderNo,
                0,
                null,
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Redraws the list on every return to the screen, so that changes to the payment models
        // made elsewhere are shown.
        paymentAdapter?.notifyDataSetChanged()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A null selection is stored as 0, which matches how the buy handler reads it.
        outState.putInt(PAYMENT_SELECT_KEY, selectPosition ?: 0)
    }

    /**
     * Holds the intent-extra keys that start() writes and readIntentExtras reads, plus the key for
     * the saved selection.
     */
    companion object {
        private const val PAYMENTS_KEY = "payments"
        private const val PLAN_PRICE_MODEL_KEY = "planPriceModel"
        private const val PLAN_TYPE = "planType"
        private const val AREANAME = "areaName"

        private const val SELECTED_VOLUME_KEY = "selectedVolumeId"
        private const val PAYMENT_SELECT_KEY = "payment_select"

        /**
         * Exposes the otherwise private saved-selection key to callers outside the class.
         */
        fun getPaymentSelectKey() = PAYMENT_SELECT_KEY

        /**
         * This is the entry point that packs the plan and its payment methods into the intent this
         * activity expects.
         */
        fun start(
            context: Context,
            payments: ArrayList<PaymentsModel>,
            planPriceModel: PlanPriceModel,
            selectedVolumeId: Int,
            planType: String,
            areaName: String
        ) {

            val intent = Intent(context, PaymentActivity::class.java).apply {
                putParcelableArrayListExtra(PAYMENTS_KEY, payments)
                // The cast makes Kotlin choose the Parcelable overload of putExtra.
                putExtra(PLAN_PRICE_MODEL_KEY, planPriceModel as android.os.Parcelable)
                putExtra(SELECTED_VOLUME_KEY, selectedVolumeId)
                putExtra(AREANAME, areaName)
                putExtra(PLAN_TYPE, planType)
            }

            context.startActivity(intent)

        }
    }
}
