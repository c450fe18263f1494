/*
 * Loads the USD credit plans and the payment methods at the same time, keeps one selected index
 * for each list, and passes the chosen plan's price to the payment list. The two loads can finish
 * in either order. If plans land after the payment adapter exists, they push the first price into
 * it. If the payment adapter is built after the plans, it is built from the selected plan's price.
 * Buying builds one CreatePaymentRequest from both selections. An Alipay purchase sets
 * PaymentHelper.lastPaymentType to 1, so onRestart asks the server for the order status when the
 * user comes back.
 */
package com.torleren.ferrari.ui.data

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.CreditPlanAdapter
import app.adapter.PaymentAdapter
import app.auth.SystemInfoUtil
import app.cache.AppCache
import app.config.AppComponents
import app.config.PaymentMethod
import app.dialogs.PaymentHelper
import app.error.ActivityErrorHandler
import com.google.android.material.button.MaterialButton
import com.jetfi.wifiesim.R
import com.torleren.ferrari.net.service.model.data.PaymentsModel
import com.torleren.ferrari.net.service.model.request.CreatePaymentRequest
import com.torleren.ferrari.net.service.model.request.CreditPlanRequest
import com.torleren.ferrari.net.service.model.response.CreditPlanModel
import com.torleren.ferrari.ui.basic.LoadingActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * Tops up the credit balance: the user picks a credit plan and a payment method, and the top-up
 * payment (type 1) is created and routed like the other payment screens. fromType tells the
 * status page which flow the top-up came from ("plan_credit", "plan_credit_top_up" or null).
 */
class RechargeActivity : LoadingActivity() {
    private var planDisposable: Disposable? = null
    private val plans = ArrayList<CreditPlanModel>()
    private val payments = ArrayList<PaymentsModel>()
    /**
     * Index into plans; while plans is empty, onBuyClick stops because getOrNull returns null.
     */
    private var selectedPlan = 0
    private var selectedPayment = 0
    private var fromType: String? = null
    /**
     * Null until the payment methods load. Until then a plan pick only updates selectedPlan, and
     * the adapter takes that price when it is built.
     */
    private var paymentAdapter: PaymentAdapter? = null
    private val planAdapter by lazy { CreditPlanAdapter(this, plans) }

    companion object Launcher {
        fun start(context: Activity, fromType: String?) {
            val intent = Intent(context, RechargeActivity::class.java)
            intent.putExtra("from_type", fromType)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recharge)
        setMainTitle(getString(R.string.recharge))
        setToolbarColor(R.color.white)
        fromType = intent?.getStringExtra("from_type")

        val planView = findViewById<RecyclerView>(R.id.recyclerView)
        planView.layoutManager = LinearLayoutManager(this)
        planView.adapter = planAdapter
        planAdapter.setOnItemSelectedListener { position ->
            selectedPlan = position
            // A plan with a null price passes 0 as the amount.
            paymentAdapter?.setAmount(plans[position].price ?: 0)
        }
        findViewById<MaterialButton>(R.id.btBuy).setOnClickListener { onBuyClick() }

        loadCreditPlans()
        loadPaymentMethods()
    }

    private fun loadCreditPlans() {
        showLoading()
        planDisposable = AppComponents.getInstance(this).sessionStore
            .getCreditPlan(CreditPlanRequest("USD"))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                dismissLoading()
                val list = response.obj
                // On failure or an empty list, the previous plans stay in place; the loading
                // overlay has already been dismissed above.
                if (!response.success || list.isNullOrEmpty()) return@subscribe
                plans.clear()
                plans.addAll(list)
                // Marks only the first plan as selected, matching selectedPlan = 0, so the
                // highlighted row and the plan bought agree.
                plans.forEachIndexed { index, plan -> plan.isSelect = index == 0 }
                selectedPlan = 0
                paymentAdapter?.setAmount(plans[0].price ?: 0)
                planAdapter.notifyDataSetChanged()
            }, object : ActivityErrorHandler(this) {
                // The shared activity handler sees the error first; then the overlay is removed so
                // the screen does not stay in the loading state.
                override fun accept(t: Throwable) {
                    super.accept(t)
                    dismissLoading()
                }
            })
    }

    private fun loadPaymentMethods() {
        PaymentHelper.loadPaymentMethods(this) { response ->
            // The balance cannot pay for its own top-up, so the credit methods are left out.
            val list = response.obj?.filter {
                it.id != PaymentMethod.REDTEAGO_CREDIT.code && it.id != PaymentMethod.ENTERPRISE_CREDIT.code
            } ?: return@loadPaymentMethods
            // A null method list ends the callback silently. A list that is empty once the credit
            // methods are removed shows the request-failed toast instead.
            if (list.isEmpty()) {
                showToast(R.string.msg_request_failed)
                return@loadPaymentMethods
            }
            payments.clear()
            payments.addAll(list)
            payments.forEachIndexed { index, model -> model.isChecked = index == 0 }
            selectedPayment = 0
            // Built with the current plan price, which is 0 if the plans have not arrived yet;
            // loadCreditPlans sets the real amount when they do.
            paymentAdapter = PaymentAdapter(this, plans.getOrNull(selectedPlan)?.price ?: 0)
            paymentAdapter!!.setPaymentList(payments)
            paymentAdapter!!.setOnItemClickListener { position -> selectedPayment = position }
            val listView = findViewById<RecyclerView>(R.id.listView)
            listView.layoutManager = LinearLayoutManager(this)
            listView.adapter = paymentAdapter
        }
    }

    private fun onBuyClick() {
        // A missing plan, payment method or cached account makes the click do nothing.
        val plan = plans.getOrNull(selectedPlan) ?: return
        val payment = payments.getOrNull(selectedPayment) ?: return
        val account = AppCache.getAccount(this) ?: return
        // Only the account, device id, price, payment method id and plan package are filled; the
        // other positions are null.
        val request = CreatePaymentRequest(
            account,
            SystemInfoUtil.getAndroidId(),
            plan.price ?: 0,
            null,
            null,
            payment.id,
            plan.packageId,
            null,
            null
        )
        // Alipay goes through createPayment and is checked in onRestart on return. Every other
        // method goes through createPaymentAndRoute with an empty completion. Both paths pass
        // payment type 1 and fromType.
        if (payment.id == PaymentMethod.ALIPAY.code) {
            PaymentHelper.lastPaymentType = 1
            PaymentHelper.createPayment(this, request, 1, fromType)
        } else {
            PaymentHelper.lastPaymentType = 0
            PaymentHelper.createPaymentAndRoute(this, payment.id, request, 1, fromType) {}
        }
    }

    override fun onRestart() {
        super.onRestart()
        // Back from the Alipay app: ask the server how the top-up ended.
        if (PaymentHelper.lastPaymentType == 1) {
            PaymentHelper.queryOrderStatus(this, PaymentHelper.payOrderNo, 1, fromType)
        }
    }

    override fun onResume() {
        super.onResume()
        // Redraws the payment rows each time the screen comes back to the front.
        paymentAdapter?.notifyDataSetChanged()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Resets the shared flag, so a later onRestart that checks it does not act on this
        // screen's Alipay state.
        PaymentHelper.lastPaymentType = -1
        // Stops the plan request, so its callback cannot reach this destroyed activity.
        planDisposable?.dispose()
    }
}
