/*
 * Shows a payment web page in a WebView and decides, URL by URL, whether the page may navigate or
 * whether the activity acts instead. Each intercepted URL goes first through handleDeepLink, which
 * hands wallet links to external apps or offers to install them. URLs that reach the client after
 * that are checked for the cancel and return hosts. Return either starts an order-status query or
 * confirms the payment through the session store, using the order fields read from the launch
 * intent in onCreate. Success leads, after a delay, to the status page. onDestroy tears down the
 * WebView and disposes the pending payment subscription.
 */
package com.torleren.ferrari.ui.data

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import callback.ActionCallback
import app.config.AppComponents
import app.cache.AppCache
import com.google.android.material.dialog.MaterialAlertDialogBuilder as DialogBuilder
import dispatch.CallbackDispatcher
import io.reactivex.disposables.Disposable
import app.error.ActivityErrorHandler
import io.reactivex.android.schedulers.AndroidSchedulers
import app.dialogs.AppPreferences
import app.dialogs.PaymentHelper
import com.jetfi.wifiesim.R
import com.torleren.ferrari.App
import com.jetfi.wifiesim.R.id
import com.torleren.ferrari.net.service.model.request.ExecutePaymentRequest
import com.torleren.ferrari.net.service.model.response.ExecutePaymentResponse
import com.torleren.ferrari.ui.account.PageStatusActivity
import com.torleren.ferrari.ui.basic.BaseActivity
import com.torleren.ferrari.ui.view.ProgressWebView
import java.net.URL

/**
 * Needs non-empty "url" and "orderId" extras; if either is missing, onCreate ends the activity at
 * once with the cancel result.
 */
class WebPayActivity : BaseActivity() {
    private val TAG = "WebPayActivity"
    private var webView: ProgressWebView? = null
    private var webViewClient: WebViewClient? = null
    private val returnHost = "return"
    private val cancelHost = "cancel"

    /**
     * Kept so onDestroy can dispose it, which stops a late response from launching pages after the
     * activity is gone.
     */
    private var paymentDisposable: Disposable? = null
    private var price = 0
    /**
     * 0 selects executePayment, 1 executeTopUp and any other value payOrderConfirm; it also picks
     * the label passed to the success page.
     */
    private var paymentType = 0
    private var planCredit: String? = null
    /**
     * Set by the first status query and cleared when handleDeepLink opens an external app, so a
     * later return can query again.
     */
    private var isCheckingStatus = false
    /**
     * Read from preferences in onCreate; handleDeepLink treats a URL as a wallet link when this
     * text contains its scheme or host.
     */
    private var hostKeyword = ""
    private var orderId = ""

    companion object {
        /**
         * Sent together with the orderId extra whenever the activity ends without a completed
         * payment.
         */
        private const val resultCancelCode = -99
    }

    private fun finishWithCancel() {
        setResultAndFinish(resultCancelCode)
    }

    /**
     * If no cached account exists, it returns without sending a request and without telling the
     * user.
     */
    private fun executePayment(orderId: String, payerId: String?) {
        val account = AppCache.getAccount(App.getAppContext())
        val userApiDao = AppComponents.getInstance(this).sessionStore

        val request: ExecutePaymentRequest
        // Type 2 puts orderId in a different constructor slot and adds price; the other types send
        // orderId second and no price.
        if (paymentType == 2) {
            account ?: return
            request = ExecutePaymentRequest(account, null, payerId, 1, null, orderId, price)
        } else {
            account ?: return
            request = ExecutePaymentRequest(account, orderId, payerId, 1, null, null, null)
        }
        val single = when (paymentType) {
            0 -> {
                userApiDao.executePayment(request)
            }
            1 -> {
                userApiDao.executeTopUp(request)
            }
            else -> {
                userApiDao.payOrderConfirm(request)
            }
        }
        // Results are observed on the main thread because onPaymentResponse launches activities;
        // errors go to ActivityErrorHandler.
        paymentDisposable = single.observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { objectResponse -> onPaymentResponse(objectResponse) },
                ActivityErrorHandler(this)
            )
    }

    /**
     * On success, work is posted with a 1000 ms delay and marked as main-thread work. The label is
     * "credit" for type 1, or the planCredit value when that value is "plan_credit" or
     * "plan_credit_top_up", and "normal" for any other type. On failure the failed page opens, but
     * this activity stays open.
     */
    private fun onPaymentResponse(objectResponse: ExecutePaymentResponse) {
        if (objectResponse.success) {
            CallbackDispatcher.getInstance().postDelayed(object : ActionCallback() {
                override fun execute(): Boolean {
                    var type = ""
                    if (paymentType == 1) {
                        PaymentHelper.ensureUserInfo(this@WebPayActivity) { }
                        type = "credit"
                        if (planCredit == "plan_credit") {
                            type = "plan_credit"
                        } else if (planCredit == "plan_credit_top_up") {
                            type = "plan_credit_top_up"
                        }
                    } else {
                        type = "normal"
                    }
                    PageStatusActivity.launchWithPaymentType(
                        this@WebPayActivity,
                        PageStatusActivity.Status.PAYMENT_SUCCESSFUL.code,
                        type
                    )
                    // Finishing happens only on the success path, once the status page has been
                    // launched.
                    finish()
                    return true
                }

                override fun isMainThread(): Boolean {
                    return true
                }
            }, 1000)
        } else {
            PageStatusActivity.launch(
                this@WebPayActivity, PageStatusActivity.Status.PAYMENT_FAILED.code
            )
        }
    }

    /**
     * Puts orderId in the result so the caller can tell which order was cancelled.
     */
    private fun setResultAndFinish(code: Int) {
        val intent = Intent()
        intent.putExtra("orderId", orderId)
        setResult(code, intent)
        finish()
    }

    private fun onCancelClicked() {
        Log.d(TAG, "onCancel")
        finishWithCancel()
    }

    private fun onReturnClicked(orderId: String, payerID: String?) {
        Log.d(TAG, String.format("onReturn: %s", orderId))
        Log.d(TAG, String.format("onReturn payerID: %s", payerID))
        executePayment(orderId, payerID)
    }

    /**
     * With an empty package only an informational dialog appears. Otherwise the store URL replaces
     * the intent's data, and an install dialog appears if something can open it. Both of its
     * buttons step the WebView back when possible. If nothing resolves the intent, a toast is
     * shown.
     */
    private fun showInstallConfirm(intent: Intent, app: String, pkg: String) {
        if (TextUtils.isEmpty(pkg)) {
            DialogBuilder(this)
                .setTitle(R.string.title_tips)
                .setMessage(getString(R.string.install_mixpay_app, app, app))
                .setPositiveButton(R.string.ok, null)
                .show()
            return
        }
        intent.data = Uri.parse("https://play.google.com/store/apps/details?id=$pkg")
        if (intent.resolveActivity(packageManager) != null) {
            DialogBuilder(this)
                .setTitle(R.string.title_tips)
                .setMessage(getString(R.string.install_mixpay_app, app, app))
                .setNegativeButton(R.string.cancel) { _, _ ->
                    if (webView != null && webView!!.canGoBack()) {
                        webView?.goBack()
                    }
                }
                .setPositiveButton(R.string.install) { _, _ ->
                    startActivity(intent)
                    if (webView != null && webView!!.canGoBack()) {
                        webView?.goBack()
                    }
                }.show()
        } else {
            showToast(getString(R.string.no_market_browser))
        }
    }

    /**
     *　加载webview, 并返回一个实例对象
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun loadWebView(url: String): ProgressWebView  {
        //加载需要显示的网页
        findViewById<ProgressWebView>(id.webview).loadUrl(url)
        val settings = findViewById<ProgressWebView>(id.webview).settings
        //设置支持js

        settings.javaScriptEnabled = true
        // URL throws on a malformed string; the exception is swallowed, so DOM storage stays off.
        try {
            if ("mixpay.me" == URL(url).host) {
                settings.domStorageEnabled = true
            }
        } catch (e: Exception) {
        }

        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.cacheMode = WebSettings.LOAD_NO_CACHE

        return findViewById<ProgressWebView>(id.webview)
    }

    /**
     * A true result tells the WebView client that the URL was handled and must not load in the
     * page.
     */
    fun handleDeepLink(uri: Uri): Boolean {
        val pageUrl = uri.scheme
        val pageHost = uri.host

        val intent = Intent(Intent.ACTION_VIEW)
        // This https path never tries to open an app; it goes straight to the install prompt.
        if (pageUrl == "https" && pageHost == "mixin.one" && uri.path == "/messenger") {
            showInstallConfirm(intent, "Mixin Messenger", "one.mixin.messenger")
            return true
        }
        var hitCodeFlag = false
        var pkg = "one.mixin.messenger"
        var app = "Mixin Messenger"
        // URLs with the scheme checked here skip all matching and go straight to the launch
        // attempt.
        if (!"$pageUrl" .equals("mixin")) {
            if ("bitkeep" == pageUrl || !TextUtils.isEmpty(pageHost) && pageHost!!.contains("bkcode")) {
                hitCodeFlag = true
                pkg = "com.bitkeep.wallet"
                app = "BitKeep"
            } else if ("metamask" == pageUrl || !TextUtils.isEmpty(pageHost) && pageHost!!.contains("metamask")) {
                hitCodeFlag = true
                pkg = "io.metamask"
                app = "MetaMask"
            } else if ("trust" == pageUrl || !TextUtils.isEmpty(pageHost) && pageHost!!.contains("trustwallet")) {
                hitCodeFlag = true
                pkg = "com.wallet.crypto.trustapp"
                app = "Trust"
            } else if ("tpdapp" == pageUrl) {
                hitCodeFlag = true
                pkg = "vip.mytokenpocket"
                app = "TokenPocket"
            } else if ("imtokenv2" == pageUrl) {
                hitCodeFlag = true
                pkg = "im.token.app"
                app = "imToken"
            } else if (pageUrl != null && hostKeyword.contains(pageUrl) || pageHost != null && hostKeyword.contains(
                    pageHost
                ) || !("http" == pageUrl || "https" == pageUrl) || "v3eo.app.link" == pageHost
            ) {
                hitCodeFlag = true
                pkg = ""
                app = "Crypto Wallet"
            }
            // An http or https page that matched nothing returns false, and the WebView loads it
            // normally.
            if (!hitCodeFlag) {
                return false
            }
        }
        try {
            intent.data = Uri.parse(uri.toString())
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            // Clearing component and selector means only the data and the browsable category
            // decide which app opens.
            intent.component = null
            intent.selector = null
            startActivity(intent)
            isCheckingStatus = false
            return true
        } catch (e: ActivityNotFoundException) {
        } catch (e: Exception) {
            return true
        }
        showInstallConfirm(intent, app, pkg)
        return true
    }

    fun startCheckOrderStatus() {
        // Blocks repeated queries while one is already running, for example after several return
        // redirects.
        if (isCheckingStatus) {
            return
        }
        isCheckingStatus = true
        PaymentHelper.queryOrderStatus(this, orderId, paymentType, planCredit)
    }

    override fun onBackPressed() {
        // Steps back through the page history first; it cancels only when there is no earlier
        // page.
        if (webView!!.canGoBack()) webView!!.goBack() else {
            finishWithCancel()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_pay)
        val intent = intent
        if (intent == null) {
            finishWithCancel()
            return
        }

        // A missing url extra becomes an empty string and is rejected just below.
        val url = intent.getStringExtra("url") ?: ""
        if (TextUtils.isEmpty(url)) {
            finishWithCancel()
            Log.e(TAG, "url is null")
            return
        }
        setBackClickListener()

        orderId = intent.getStringExtra("orderId") ?: ""
        paymentType = intent.getIntExtra("payment_type", 0)
        planCredit = intent.getStringExtra("plan_credit")
        price = intent.getIntExtra("price", 0)

        if (TextUtils.isEmpty(orderId)) {
            finishWithCancel()
            Log.e(TAG, "orderId is error")
            return
        }
        // Must be loaded before the page can navigate, because handleDeepLink matches against it.
        hostKeyword = AppPreferences.getCryptoPayWalletScheme(this)
        findViewById<TextView>(id.toolbarTitle).text = getString(R.string.payment)

        webView = loadWebView(url)
        webViewClient = object : WebViewClient() {

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                findViewById<TextView>(id.toolbarTitle).text = view?.title
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
                val uri = request?.url

                if (uri == null) {
                    return super.shouldOverrideUrlLoading(view, request)
                }

                val pageHost = uri.host
                if (handleDeepLink(uri)) {
                    return true
                }
                if (pageHost == cancelHost) {
                    onCancelClicked()
                    return true
                }
                if (pageHost == returnHost) {
                    // This url is the launch URL captured in onCreate, not the one being navigated
                    // to.
                    if (url.contains("mixpay.me")) {
                        Log.d(TAG, "startCheckOrderStatus in H5 pay return")
                        startCheckOrderStatus()
                    } else {
                        // The PayerID query parameter may be absent, in which case null is passed
                        // on.
                        onReturnClicked(orderId, uri.getQueryParameter("PayerID"))
                    }
                    return true
                }
                return super.shouldOverrideUrlLoading(view, request)
            }
        }
        webView?.webViewClient = webViewClient!!
    }

    /**
     * The WebView is detached from its parent and cleared before destroy. The payment subscription
     * is disposed so no callback runs after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (webView != null) {
            val parent = webView!!.parent
            if (parent != null) {
                (parent as ViewGroup).removeView(webView)
            }
            webView!!.removeAllViews()
            webView!!.stopLoading()
            webView!!.clearView()
            webView!!.clearHistory()
            webView!!.destroy()
            webView = null
        }
        webViewClient = null
        if (paymentDisposable != null) {
            paymentDisposable!!.dispose()
        }
    }

    /**
     * Only calls super; status checks are started from the return redirect, not on resume.
     */
    override fun onResume() {
        super.onResume()
    }
}
