/*
 * Lets the user pick a data plan and a payment method for an order, then starts payment. onCreate
 * reads the order id and from type from the intent, requests payment methods for the cached user's
 * email and then data plans for that order, and wires both lists and the Buy button. Responses are
 * handled on the main thread, fill paymentList and dataPlanList, and preselect each first entry;
 * an empty or failed load closes the screen. Buy builds a CreatePaymentRequest and hands it to
 * PaymentHelper, whose lastPaymentType decides whether onRestart checks order status.
 */
package com.torleren.ferrari.ui.data

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.DataPlanAdapter
import app.adapter.PaymentAdapter
import app.cache.AppCache
import app.config.AppComponents
import app.config.PaymentMethod
import app.dialogs.PaymentHelper
import app.error.ActivityErrorHandler
import com.google.android.material.dialog.MaterialAlertDialogBuilder as DialogBuilder
import io.reactivex.disposables.Disposable
import com.google.android.material.button.MaterialButton
import com.jetfi.wifiesim.R
import com.torleren.ferrari.net.service.model.data.PaymentsModel
import com.torleren.ferrari.net.service.model.data.UserModel
import com.torleren.ferrari.net.service.model.request.CreatePaymentRequest
import com.torleren.ferrari.net.service.model.request.DataListRequest
import com.torleren.ferrari.net.service.model.request.PaymentMethodRequest
import com.torleren.ferrari.net.service.model.response.DataListResponse
import com.torleren.ferrari.net.service.model.response.DataModel
import com.torleren.ferrari.net.service.model.response.PaymentsResponse
import com.torleren.ferrari.ui.basic.LoadingActivity
import io.reactivex.android.schedulers.AndroidSchedulers

class TopUpDataActivity : LoadingActivity() {
  /**
   * Built by onBuyClick just before submitPayment reads it, so it always matches the latest Buy
   * press.
   */
  private var paymentRequest: CreatePaymentRequest? = null
  /**
   * Both subscriptions are disposed in onDestroy so late responses are not delivered to a finished
   * screen.
   */
  private var paymentDisposable: Disposable? = null
  private var dataListDisposable: Disposable? = null
  private var paymentAdapter: PaymentAdapter? = null
  private var selectedPaymentPosition = 0   // 记录选中 payment

  /**
   * Missing values get defaults: price becomes 0 and packageId becomes -1; orderId comes from the
   * intent and may be null.
   */
  private fun buildPaymentRequest(dataModel: DataModel, paymentId: Int) {
    paymentRequest = CreatePaymentRequest(
      null,
      null,
      dataModel.price ?: 0,
      null,
      null,
      paymentId,
      dataModel.packageId ?: -1,
      null,
      orderId
    )
  }

  // 数据计划
  private var selectPlanPosition = 0
  private var fromType: String? = null
  private var orderId: String? = null

  /**
   * Lazy, so the adapter is built on first access in setupDataPlanList, after every property
   * initializer has run; that is why dataPlanList may be declared further down. The adapter holds
   * this same list object, so later clear/addAll calls show up after notifyDataSetChanged.
   */
  private val dataPlanAdapterLazy: DataPlanAdapter by lazy {
    DataPlanAdapter(this, dataPlanList)
  }
  private val dataPlanAdapter: DataPlanAdapter get() = dataPlanAdapterLazy

  // 支付方式
  private val paymentList = ArrayList<PaymentsModel>()

  /**
   * The plan request is chained from here, so if no cached user or email exists, neither request
   * is made.
   */
  private fun loadPaymentMethods() {
    val store = AppComponents.getInstance(this).sessionStore
    val userModel: UserModel = AppCache.getUserInfo(this) ?: return
    val email: String = userModel.email ?: return

    paymentDisposable = store.getPaymentMethods(
      PaymentMethodRequest(email)
    ).observeOn(AndroidSchedulers.mainThread())
      .subscribe(this::onPaymentMethodsResponse,
        object : ActivityErrorHandler(this) {
          // A failed payment-method request closes the screen with the no-data-plan message.
          override fun accept(throwable: Throwable) {
            super.accept(throwable)
            showToast(R.string.topop_no_data_plan)
            finish()
          }
        })


    loadDataPlans()     // 流量

  }

  /**
   * An unsuccessful or null-bodied response is ignored silently, leaving the payment list empty so
   * Buy does nothing.
   */
  private fun onPaymentMethodsResponse(response: PaymentsResponse) {
    if (!response.success) return

    val list = response.obj ?: return
    if (list.isEmpty()) {
      showToast(R.string.topop_no_data_plan)
      finish()
      return
    }
    paymentList.clear()
    paymentList.addAll(list)

    // 默认选中第一个
    paymentList.firstOrNull()?.isChecked = true
    selectedPaymentPosition = 0
    setupPaymentList(list)
  }

  /**
   * A new adapter replaces any previous one on each successful response.
   */
  private fun setupPaymentList(list: ArrayList<PaymentsModel>) {
    paymentAdapter = PaymentAdapter(this, -1000)
    paymentAdapter!!.setPaymentList(list)
    // RecyclerView
    val paymentRecyclerView = findViewById<RecyclerView>(R.id.listView)
    paymentRecyclerView.layoutManager = LinearLayoutManager(this)
    paymentRecyclerView.adapter = paymentAdapter

    // 点击事件，只做选中
    paymentAdapter!!.setOnItemClickListener { position: Int ->
      selectedPaymentPosition = position  // 只更新位置
    }
  }

  private val dataPlanList = ArrayList<DataModel>()
  private fun setupDataPlanList() {
    // RecyclerView
    val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
    recyclerView.layoutManager = LinearLayoutManager(this)
    recyclerView.adapter = dataPlanAdapter

    // 点击事件
    dataPlanAdapter.setOnItemClickListener { position: Int ->
      selectPlanPosition = position

      if (dataPlanList.isNotEmpty()) {
        paymentAdapter?.setAmount( dataPlanList[position]?.price ?: 0)
      }
    }

    // Buy 按钮
    val btBuy = findViewById<MaterialButton>(R.id.btBuy)
    btBuy.setOnClickListener { view: View -> onBuyClick(view) }
  }
  /**
   * Buy returns without action unless both a plan and a payment method with a non-null id are
   * available.
   */
  private fun onBuyClick(view: View) {

    // Both positions are used as indexes without a bounds check; a reloaded payment list starts
    // again at its first, checked method.
    val paymentModel: PaymentsModel? = if (paymentList.isNotEmpty())
      paymentList[selectedPaymentPosition] else null
    val dataModel: DataModel? = if (dataPlanList.isNotEmpty())
      dataPlanList[selectPlanPosition] else null
    if (dataModel == null) return
    val paymentId: Int = paymentModel?.id
      ?: return

    buildPaymentRequest(dataModel, paymentId)

      // For the credit method the plan price is compared with the cached balance, each defaulting
      // to 0. For example, price 500 with no cached balance gives 500 > 0, so the dialog appears;
      // a null price gives 0, which never exceeds a balance of 0 or more, so payment proceeds.
      if (paymentId== PaymentMethod.REDTEAGO_CREDIT.code) {
        val dataModel = dataPlanList!![selectPlanPosition]

        if (dataModel.price?:0 > AppCache.getUserInfo(this)?.balance?:0) {
          DialogBuilder(this)
            .setTitle(getString(R.string.balance_insufficient_view_title))
            .setMessage(getString(R.string.balance_insufficient_view_message))
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(getString(R.string.ok)) { dialog: DialogInterface?, which: Int ->
              openRechargeOnInsufficientBalance(
                dialog, which
              )
            }
            .show()
        } else {
          submitPayment(paymentId)
        }

      } else {
        submitPayment(paymentId)
      }


  }

  /**
   * The dialog arguments are ignored; the recharge screen opens with a fixed source tag.
   */
  private fun openRechargeOnInsufficientBalance(dialog: DialogInterface?, which: Int) {
    RechargeActivity.start(this, "plan_credit_top_up")
  }

  // 获取流量数据
  private fun loadDataPlans() {
    showLoading()

    val store = AppComponents.getInstance(this).sessionStore
    val orderId = orderId ?: return

    dataListDisposable = store.getDataOrders(DataListRequest("USD", orderId))
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(this::onDataPlansOK,
        object : ActivityErrorHandler(this) {
          override fun accept(throwable: Throwable) {
            super.accept(throwable)
            dismissLoading()
            showToast(R.string.topop_no_data_plan)
            finish()
          }
        })
  }
  /**
   * Loading is dismissed first, so every outcome below clears it.
   */
  private fun onDataPlansOK(response: DataListResponse) {

    dismissLoading()

    if (!response.success) return
    val list = response.obj ?: return

    if (list.isEmpty()) {
      showToast(R.string.topop_no_data_plan)
      finish()
      return
    }
    dataPlanList.clear()
    dataPlanList.addAll(response.obj ?:return)

    // 默认选中第一个
    dataPlanList.firstOrNull()?.isSelect = true
    val firstResult = dataPlanList.firstOrNull()?.price ?: 0
    // The first plan's price is pushed only if payment methods have already arrived; otherwise the
    // amount waits for a plan click.
    paymentAdapter?.setAmount(firstResult)
    dataPlanAdapter.notifyDataSetChanged()

  }
  /**
   * Id 2 goes through createPayment and sets lastPaymentType to 1, which makes onRestart query the
   * order status when the user returns; any other id is routed with lastPaymentType 0.
   */
  private fun submitPayment(paymentId: Int) {
    val request = paymentRequest ?: return
    if(paymentId == 2){
      PaymentHelper.lastPaymentType = 1;
      PaymentHelper.createPayment(this, request, 2, fromType);

    }else{
      PaymentHelper.lastPaymentType = 0
      PaymentHelper.createPaymentAndRoute(
        this,
        paymentId,
        request,
        2,
        fromType
      ) {
      }
    }

  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_recharge)
    setMainTitle(intent?.getStringExtra("title"))
    setToolbarColor(R.color.white)

    // The restored position is overwritten with 0 once payment methods load.
    selectedPaymentPosition =
      savedInstanceState?.getInt(PaymentActivity.getPaymentSelectKey()) ?: 0

    fromType = intent?.getStringExtra("from_type")

    orderId = intent?.getStringExtra("order_id")
    // The requests start before the views are wired, but their results are delivered through the
    // main-thread scheduler, after onCreate has set up the lists.
    loadPaymentMethods()    // 先加载支付方式
    setupDataPlanList()     // 初始化
  }

  override fun onDestroy() {
    super.onDestroy()
    // Resetting to -1 stops a later screen from treating a stale payment as one to query.
    PaymentHelper.lastPaymentType = -1;
    paymentDisposable?.dispose()
    dataListDisposable?.dispose()
  }

  /**
   * Only the path that set lastPaymentType to 1 queries the order number PaymentHelper kept.
   */
  override fun onRestart() {
    super.onRestart()
    if (PaymentHelper.lastPaymentType == 1) {
      PaymentHelper.queryOrderStatus(
        this,
        PaymentHelper.payOrderNo,
        2,
        fromType
      )
    }
  }

  override fun onResume() {
    super.onResume()
    // Redraws payment items whenever the screen returns to the foreground.
    paymentAdapter?.notifyDataSetChanged()
  }

  /**
   * The key matches the one onCreate reads back.
   */
  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    outState.putInt(PaymentActivity.getPaymentSelectKey(), selectedPaymentPosition)
  }

  companion object {

    fun launch(
      context: Activity,
      fromType: String?,
      orderId: String?,
      title: String?,
    ) {
      // These extra keys must stay equal to the ones onCreate reads.
      val intent = Intent(context, TopUpDataActivity::class.java).apply {
        putExtra("from_type", fromType)
        putExtra("order_id", orderId)
        putExtra("title", title)
      }
      context.startActivity(intent)
    }
  }
}
