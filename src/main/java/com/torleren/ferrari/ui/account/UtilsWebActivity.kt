/*
 * Shows a web page in a configured CustomWebView, taking the address from the "url" intent extra,
 * and overlays a status page when there is no network. onCreate calls setupWebView. If the device
 * is offline, setupWebView shows the status page and makes it and the loading indicator
 * tap-to-retry through reloadPage. In either case it wires a JS bridge built from the "page" extra
 * and then loads the page. The pendingLoad flag links the start-up check to onNetworkAvailable, so
 * an offline start gets one automatic refresh when the network returns. Back navigates through the
 * web history before it closes the activity.
 */
package com.torleren.ferrari.ui.account

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebView
import com.jetfi.wifiesim.R
import com.torleren.ferrari.ui.basic.BaseActivity
import com.torleren.ferrari.ui.basic.LoadingActivity
import com.torleren.ferrari.ui.profile.CustomWebView
import kotlinx.android.synthetic.main.activity_login.*
import app.util2.CommonUtil
import login.web.TokenCallback
import login.web.WebJsBridge
import java.nio.charset.StandardCharsets
import java.util.Locale

class UtilsWebActivity : LoadingActivity() {
    /**
     * Stays true only when the first load started without network. onNetworkAvailable clears it on
     * its single refresh, so later network events do nothing.
     */
    private var pendingLoad = true

    private fun setupWebView() {
        // A missing extra becomes an empty string, and that string is still passed to setUrl and
        // loaded.
        val url = intent.getStringExtra("url") ?: ""
        val networkAvailable = CommonUtil.isNetworkConnected(this)
        if (!networkAvailable) {
            status_page.visibility = View.VISIBLE
            ivLoading.visibility = View.GONE
            tvReason.text = getString(R.string.network_detected)
            tv_detail.text = getString(R.string.network_no_detail)
            // Both overlay views retry through reloadPage, which checks connectivity again before
            // it refreshes.
            ivLoading.setOnClickListener {
                reloadPage(this)
            }
            status_page.setOnClickListener {
                reloadPage(this)
            }
        } else {
            pendingLoad = false
        }
        Locale.getDefault().language
        // Defaults to 0 and is passed to the bridge as the login type.
        val loginType = intent.getIntExtra("page", 0)
        webView.setUrl(url)
            .setEncoding(StandardCharsets.UTF_8.toString())
            .setJavaScriptEnabled(true)
            .setDomStorageEnabled(true)
            .setCacheEnabled(false)
            .setZoomEnabled(false)
            .addJsBridge(WebJsBridge(loginType, this, webView, object : TokenCallback {
                override fun onTokenReceived(token: String) {
                    Log.e("LWA2>>", "token received")
                }
            }))
            .setPageListener(object : CustomWebView.PageListener {
                override fun onPageStarted(webView: WebView, url: String) = Unit
                override fun onPageFinished(webView: WebView, url: String) {
                    // Returning early here keeps the offline overlay visible when a load finishes
                    // while there is no connection.
                    if (!CommonUtil.isNetworkConnected(this@UtilsWebActivity)) {
                        return
                    }
                    if (ivLoading.visibility == View.VISIBLE) {
                        ivLoading.visibility = View.GONE
                    }
                    if (status_page.visibility == View.VISIBLE) {
                        status_page.visibility = View.GONE
                    }
                }
            })
            .useDefaultWebViewClient()
            .load()
    }

    // Reloads once when the network comes back if the page could not be loaded at start
    override fun onNetworkAvailable() {
        if (!pendingLoad) {
            return
        }
        pendingLoad = false
        reloadPage(this)
    }

    /**
     * A retry made while still offline only shows a toast. It does not clear pendingLoad, so the
     * automatic refresh stays armed.
     */
    private fun reloadPage(activity: Activity) {
        if (!CommonUtil.isNetworkConnected(activity)) {
            (activity as BaseActivity).showToast(R.string.net_connect_exception)
            return
        }
        // onPageFinished hides this indicator again once the refresh completes with network.
        ivLoading.visibility = View.VISIBLE
        webView.refresh()
    }

    override fun onBackPressed() {
        //返回上层页面
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        setupWebView()
    }

    override fun onDestroy() {
        webView?.release()
        super.onDestroy()
    }
}
