/*
 * Hosts a web login page in a CustomWebView and forwards the token its JavaScript bridge reports
 * as a local UPDATE_TOKEN broadcast. If the screen opens offline, it shows a tappable status page
 * and leaves loadPending set, so the first onNetworkAvailable callback reloads once and later
 * callbacks do nothing. A page listener sends an English page to the "l=tw" variant for matching
 * locales, and it hides the loading and status views when a page finishes while connected. start
 * launches the screen with a page number that the bridge receives.
 */
package com.torleren.ferrari.ui.account

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import broadcast.BroadcastAction
import com.jetfi.wifiesim.R
import com.torleren.ferrari.ui.basic.BaseActivity
import com.torleren.ferrari.ui.basic.LoadingActivity
import com.torleren.ferrari.ui.profile.CustomWebView
import kotlinx.android.synthetic.main.activity_login.*
import app.util2.CommonUtil
import app.auth.SystemInfoUtil
import login.web.TokenCallback
import login.web.WebJsBridge
import java.nio.charset.StandardCharsets

class LoginWebActivity : LoadingActivity() {
    /**
     * Cleared either during setup when the network is connected or by the single reload in
     * onNetworkAvailable.
     */
    private var loadPending = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        setupWebView()
    }

    private fun setupWebView() {
        // The page is still loaded below even when offline; the status page covers it, and taps
        // retry through reloadPage.
        if (!CommonUtil.isNetworkConnected(this)) {
            status_page.visibility = View.VISIBLE
            ivLoading.visibility = View.GONE
            tvReason.text = getString(R.string.network_detected)
            tv_detail.text = getString(R.string.network_no_detail)
            ivLoading.setOnClickListener { reloadPage(this) }
            status_page.setOnClickListener { reloadPage(this) }
        } else {
            loadPending = false
        }

        val language = java.util.Locale.getDefault().language
        // Defaults to 0 here, whereas LoginActivity uses -1 when the extra is missing.
        val page = intent.getIntExtra("page", 0)
        val encoding: String = StandardCharsets.UTF_8.toString()
        webView.setUrl("https://portal.example/login")
            .setEncoding(encoding)
            .setJavaScriptEnabled(true)
            .setDomStorageEnabled(true)
            .setCacheEnabled(false)
            .setZoomEnabled(false)
            .addJsBridge(WebJsBridge(page,this,webView,object : TokenCallback { override fun onTokenReceived(token: String) {
                Log.e("LWA","token received")
                // Delivered only inside this app through LocalBroadcastManager; receivers read the
                // token from the "token" extra.
                LocalBroadcastManager.getInstance(this@LoginWebActivity).sendBroadcast(Intent(
                    BroadcastAction.UPDATE_TOKEN.name).apply{
                    putExtra("token",token)
                })
            } }))
            .setPageListener(PageLoadListener(language, this))
            .useDefaultWebViewClient()
            .load()
    }

    private class PageLoadListener(private val language: String, private val activity: LoginWebActivity) : CustomWebView.PageListener {
        override fun onPageStarted(view: WebView, url: String) {
            // Redirects only when the device language maps to "zh-Hant-TW" or to an empty tag; the
            // new URL has no "l=en", so the redirect does not repeat.
            if (url.contains("l=en")) {
                if (SystemInfoUtil.getLanguageTagFromCode(language) == "zh-Hant-TW" || SystemInfoUtil.getLanguageTagFromCode(language) == "") {
                    view.loadUrl("https://portal.example/login?l=tw")
                }
            }
        }

        override fun onPageFinished(view: WebView, url: String) {
            // When a page finishes offline, the status page stays up so the user can retry.
            if (!CommonUtil.isNetworkConnected(activity)) {
                return;
            }

            if (activity.ivLoading.visibility == View.VISIBLE) {
                activity.ivLoading.visibility = View.GONE
            }
            if (activity.status_page.visibility == View.VISIBLE) {
                activity.status_page.visibility = View.GONE
            }
        }
    }

    private fun reloadPage(activity: Activity) {
        // While still offline this only shows a toast; otherwise the spinner stays visible until
        // onPageFinished hides it.
        if (!CommonUtil.isNetworkConnected(activity)) {
            (activity as BaseActivity).showToast(R.string.net_connect_exception);
            return;
        }
        ivLoading.visibility = View.VISIBLE
        webView.refresh()
    }

    override fun onDestroy() {
        // The WebView is released before the base class teardown runs.
        webView?.release()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back steps through the WebView history first and leaves the screen only when there is no
        // history left.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onNetworkAvailable() {
        if (!loadPending) {
            return;
        }
        loadPending = false
        reloadPage(this);
    }

    companion object {
        fun start(context: Context, page: Int) {
            val intent = Intent(context, LoginWebActivity::class.java)
            intent.putExtra("page", page)
            context.startActivity(intent)
        }
    }
}
