/*
 * Creates payment orders, sends the user to the matching payment screen, checks order status
 * afterwards and refreshes cached user info, all through the session store from AppComponents. The
 * integer type picks the endpoint throughout: 0 is the data plan path, 1 the top-up payment path
 * and any other value the top-up order path. Type 2 also identifies orders by payOrderNo instead
 * of orderId. Every request delivers results on the main thread and stores its Disposable in a
 * per-kind field of this singleton, so a newer request of the same kind replaces the stored
 * reference, and disposeRequests cancels whatever is currently held.
 */
package app.dialogs

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.widget.Toast
import app.auth.AlipayChecker
import app.auth.RetryOnError
import app.cache.AppCache
import app.config.AppComponents
import app.config.PaymentMethod
import app.error.ActivityErrorHandler
import app.errors.ApiException
import app.errors.ErrorCode
import logging.AppLogger
import io.reactivex.android.schedulers.AndroidSchedulers
import com.jetfi.wifiesim.R
import com.torleren.ferrari.App
import com.torleren.ferrari.net.service.model.data.CreatePaymentModel
import com.torleren.ferrari.net.service.model.request.AsynOrderStatusRequest
import com.torleren.ferrari.net.service.model.request.CreatePaymentRequest
import com.torleren.ferrari.net.service.model.request.PaymentMethodRequest
import com.torleren.ferrari.net.service.model.request.UserInfoRequest
import com.torleren.ferrari.net.service.model.response.CreatePaymentResponse
import com.torleren.ferrari.net.service.model.response.PaymentsResponse
import com.torleren.ferrari.net.service.model.response.UserInfoResponse
import com.torleren.ferrari.ui.account.PageStatusActivity
import com.torleren.ferrari.ui.basic.BaseActivity
import com.torleren.ferrari.ui.data.CreditCardActivity
import com.torleren.ferrari.ui.data.StripeActivity
import com.torleren.ferrari.ui.data.WebPayActivity
import com.torleren.ferrari.ui.main.MainActivity
import io.reactivex.disposables.Disposable

object PaymentHelper {
    private const val TAG = "LoginUtil"

    private var paymentMethodsDisposable: Disposable? = null
    private var orderStatusDisposable: Disposable? = null
    private var createPaymentDisposable: Disposable? = null
    private var userInfoDisposable: Disposable? = null
    private val loadDisposable: Disposable? = null         // never assigned
    var lastPaymentType: Int = -1
    /**
     * Written only by openPaymentPage, just before the external payment page opens; null until the
     * first such call.
     */
    var payOrderNo: String? = null
        private set

    fun showToast(msg: String, activity: Activity) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Builds a status request for the order, queries the endpoint chosen by type, and on PAID
     * opens the success page with a plan label; an unpaid status shows a failure toast instead.
     * The loading dialog is dismissed on every termination through doFinally, and also on the
     * early returns when there is no account or no order id.
     */
    @SuppressLint("CheckResult")
    fun queryOrderStatus(activity: BaseActivity, orderId: String?, type: Int, planName: String?) {
        var request: AsynOrderStatusRequest?
        val dialog = EsimDialogs.createLoadingDialog(activity, "")
        // Type 2 looks the order up by payOrderNo alone, without the account email; every other
        // type needs both the email and orderId.
        if (type == 2) {
            request = AsynOrderStatusRequest(null, null)
            request.payOrderNo = orderId
        } else {
            val email = AppCache.getAccount(activity) ?: return dialog.dismiss()
            request = AsynOrderStatusRequest(email, orderId ?: return dialog.dismiss())
        }
        val sessionStore = AppComponents
            .getInstance(activity)
            .sessionStore
        val obs = when (type) {
            0 -> sessionStore.getAsynOrderStatus(request)
            1 -> sessionStore.getAsynCreditPlanStatus(request)
            else -> sessionStore.getAsynDataPlanStatus(request)
        }
        // Unsuccessful responses, and any payStatus other than NONPAY, NO_PAY or PAID, are
        // filtered out, so the stream completes without reaching the success handler: the dialog
        // closes but no toast or page appears.
        orderStatusDisposable = obs
            .retryWhen(RetryOnError(1, 2000L))
            .filter { r ->
                r.success && r.obj?.payStatus
                    .let { s ->
                        s == "NONPAY" || s == "NO_PAY" || s == "PAID"
                    }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { dialog?.dismiss() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { r ->
                    if (r.success) {
                        // Label for the success page: type 1 keeps "plan_credit" or
                        // "plan_credit_top_up" when planName equals one of them and maps any other
                        // name, null included, to "credit"; every other type gets "normal". For
                        // example, type 1 with planName "gold" gives "credit", and type 0 gives
                        // "normal" whatever planName is.
                        var plan = "plan_credit_top_up"
                        if (type == 1) {
                            ensureUserInfo(activity) {}
                            if (TextUtils.equals(planName, "plan_credit")) {
                                plan = "plan_credit"
                            } else if (!TextUtils.equals(planName, "plan_credit_top_up")) {
                                plan = "credit"
                            }
                        } else {
                            plan = "normal"
                        }
                        // The filter leaves only three statuses, so isFailed false here means
                        // PAID.
                        val isFailed = r.obj?.payStatus.let { s ->
                            s == "NONPAY" || s == "NO_PAY"
                        }
                        if (isFailed) {
                            activity.showToast(R.string.recharge_failure)
                        } else {
                            PageStatusActivity.launchWithPaymentType(
                                activity,
                                PageStatusActivity.Status.PAYMENT_SUCCESSFUL.code,
                                plan
                            )
                        }
                    }
                    val st = r.obj?.payStatus ?: null
                    AppLogger.log(
                        TAG,
                        "asynOrderStatus success: " + r.success + ", orderStatus: " + st
                    )
                },
                object : ActivityErrorHandler(activity) {
                    override fun accept(t: Throwable) {
                        super.accept(t)
                        AppLogger.logError(TAG, "asynOrderStatus Throwable:$t")
                    }
                }
            )
    }

    /**
     * Hands the payment methods response for the cached account to callback on the main thread.
     * The account is read through the application context, and if none is cached the method
     * returns without ever calling callback.
     */
    fun loadPaymentMethods(activity: Activity, callback: (PaymentsResponse) -> Unit) {
        val email = AppCache
            .getAccount(App.getAppContext()) ?: return
        val req = PaymentMethodRequest(email)
        val sessionStore = AppComponents
            .getInstance(activity)
            .sessionStore
        paymentMethodsDisposable = sessionStore.getPaymentMethods(req)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { r -> callback(r) }
    }

    /**
     * On success, passes the returned model to openPaymentPage. The error code RT_NOBEL_ERROR_1017
     * opens MainActivity with page 1 and finishes the current activity, while any other
     * unsuccessful response opens the payment failed page. The loading dialog is dismissed on both
     * the result path and the error path.
     */
    fun createPayment(
        activity: BaseActivity,
        request: CreatePaymentRequest,
        type: Int,
        planName: String?
    ) {
        val dialog = EsimDialogs.createLoadingDialog(activity, "")
        val sessionStore = AppComponents
            .getInstance(activity)
            .sessionStore
        val obs = when (type) {
            0 -> sessionStore.createDataPlanOrder(request)
            1 -> sessionStore.createTopUpPayment(request)
            else -> sessionStore.createTopUpOrder(request)
        }
        createPaymentDisposable = obs
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { r: CreatePaymentResponse? ->
                    dialog?.dismiss()
                    if (r!!.success) {
                        openPaymentPage(activity, r.obj, request, type, planName)
                    } else if (r.code == "RT_NOBEL_ERROR_1017") {
                        val intent = Intent(activity, MainActivity::class.java)
                        intent.putExtra("page", 1)
                        activity.startActivity(intent)
                        activity.finish()
                    } else {
                        PageStatusActivity.launch(
                            activity,
                            PageStatusActivity.Status.PAYMENT_FAILED.code
                        )
                    }
                },
                object : ActivityErrorHandler(activity) {
                    override fun accept(t: Throwable) {
                        super.accept(t)
                        dialog?.dismiss()
                    }
                }
            )
    }

    /**
     * Creates the order like createPayment but routes by payment method code. Credit card goes to
     * CreditCardActivity, the two credit balance methods go straight to the success page, and the
     * Stripe method goes to StripeActivity with the response token. Any other code opens
     * WebPayActivity for result 999. callback runs only from the error path, when code is 5.
     */
    fun createPaymentAndRoute(
        activity: BaseActivity,
        code: Int,
        request: CreatePaymentRequest,
        type: Int,
        planName: String?,
        callback: () -> Unit
    ) {
        val dialog = EsimDialogs.createLoadingDialog(activity, "")
        val sessionStore = AppComponents
            .getInstance(activity)
            .sessionStore
        val obs = when (type) {
            0 -> sessionStore.createDataPlanOrder(request)
            1 -> sessionStore.createTopUpPayment(request)
            else -> sessionStore.createTopUpOrder(request)
        }
        createPaymentDisposable = obs
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { r: CreatePaymentResponse? ->
                    dialog?.dismiss()
                    if (r!!.success) {
                        var orderId: String? = null
                        // The id chosen here is what every payment screen below receives.
                        orderId = if (type == 2) {
                            r.obj?.payOrderNo ?: null
                        } else {
                            r.obj?.orderId ?: null
                        }
                        if (code == PaymentMethod.CREDIT_CARD.code) {
                            // A missing order id, or in the Stripe branch a missing token, ends
                            // the handler without opening any screen; the dialog is already
                            // dismissed by then.
                            CreditCardActivity.Launcher.start(
                                activity,
                                orderId ?: return@subscribe,
                                type,
                                planName,
                                request.amount
                            )
                        } else if (code == PaymentMethod.REDTEAGO_CREDIT.code ||
                            code == PaymentMethod.ENTERPRISE_CREDIT.code
                        ) {
                            // These methods have no external payment step: user info refreshes in
                            // the background, the success page opens and the current activity
                            // finishes.
                            ensureUserInfo(activity) {}
                            PageStatusActivity.launch(
                                activity,
                                PageStatusActivity.Status.PAYMENT_SUCCESSFUL.code
                            )
                            activity.finish()
                        } else if (code == PaymentMethod.STRIPE_CREDIT_CARD.code) {
                            StripeActivity.Launcher.start(
                                activity,
                                r.obj?.token ?: return@subscribe,
                                orderId ?: return@subscribe,
                                type,
                                planName
                            )
                        } else {
                            // The response token travels as the url extra, alongside type,
                            // planName, amount and order id.
                            val intent = Intent(activity, WebPayActivity::class.java)
                            intent.putExtra("url", r.obj?.token ?: null)
                            intent.putExtra("payment_type", type)
                            intent.putExtra("plan_credit", planName)
                            intent.putExtra("price", request.amount)
                            intent.putExtra("orderId", orderId)
                            activity.startActivityForResult(intent, 999)
                        }
                    } else if (r.code == "RT_NOBEL_ERROR_1017") {
                        // Unlike createPayment, this opens MainActivity without finishing the
                        // current activity, and any other unsuccessful code shows nothing.
                        val intent = Intent(activity, MainActivity::class.java)
                        intent.putExtra("page", 1)
                        activity.startActivity(intent)
                    }
                },
                object : ActivityErrorHandler(activity) {
                    override fun accept(t: Throwable) {
                        super.accept(t)
                        dialog?.dismiss()
                        // For method code 5 an error does not open the failure page. An
                        // RT_NOBEL_ERROR_6008 ApiException shows its message as a toast, then user
                        // info is refreshed and callback runs once that refresh ends, whether it
                        // succeeded or not.
                        if (code == 5) {
                            if (t is ApiException &&
                                t.code == ErrorCode.RT_NOBEL_ERROR_6008.code
                            ) {
                                showToast(t.message ?: "", activity)
                            }
                            ensureUserInfo(activity) { success ->
                                callback()
                            }
                        } else {
                            PageStatusActivity.launch(
                                activity,
                                PageStatusActivity.Status.PAYMENT_FAILED.code
                            )
                        }
                    }
                }
            )
    }

    /**
     * Records the order id, chosen by type, in payOrderNo. It then opens the response token as a
     * view URI for result 1001. If AlipayChecker reports the app missing, it opens a market store
     * page in a new task instead.
     */
    private fun openPaymentPage(
        activity: BaseActivity,
        response: CreatePaymentModel?,
        request: CreatePaymentRequest,
        type: Int,
        planName: String?
    ) {
        val orderId = if (type == 2) {
            response?.payOrderNo
        } else {
            response?.orderId
        }
        payOrderNo = orderId
        val token = response?.token
        if (!AlipayChecker.isAlipayInstalled(activity)) {
            val uri = Uri.parse("market://details?id=com.eg.android.AlipayGphone")
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(goToMarket)
        } else {
            val alipayUrl = Uri.parse(response?.token)
            val intent = Intent(Intent.ACTION_VIEW, alipayUrl)
            activity.startActivityForResult(intent, 1001)
        }
    }

    /**
     * Reports the success flag of the user info request for the cached email to callback, or false
     * when the request errors. With no cached email the method returns and callback is never
     * called. activity must be a BaseActivity, because the error handler casts it.
     */
    fun fetchUserInfo(
        activity: Activity,
        showError: Boolean,
        callback: (Boolean) -> Unit
    ) {
        val sessionStore = AppComponents
            .getInstance(activity)
            .sessionStore
        val account = AppCache
            .getUserInfo(activity)
        val email = account?.email ?: return
        val request = UserInfoRequest(email)
        userInfoDisposable = sessionStore.getUserInfo(request)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { r: UserInfoResponse? ->
                    val success = r!!.success
                    callback(success)
                },
                object : ActivityErrorHandler(activity as BaseActivity, showError) {
                    override fun accept(t: Throwable) {
                        super.accept(t)
                        callback(false)
                    }
                }
            )
    }

    fun ensureUserInfo(activity: Activity, callback: (Boolean) -> Unit) {
        fetchUserInfo(activity, true, callback)
    }

    /**
     * Every held request is disposed, but the fields keep their references. A second dispose on an
     * already disposed Disposable has no further effect.
     */
    fun disposeRequests() {
        createPaymentDisposable?.dispose()
        loadDisposable?.dispose()
        orderStatusDisposable?.dispose()
        userInfoDisposable?.dispose()
        paymentMethodsDisposable?.dispose()
    }

}
