/*
 * Shows a web page in a CustomWebView, loading the "url" extra through a builder chain with
 * JavaScript and DOM storage on, or a fixed page when that extra is blank. Back presses and finish
 * both step back through the page history first, so the activity closes only when no earlier page
 * remains.
 */
package com.torleren.ferrari.ui.profile

import android.os.Bundle
import android.widget.ProgressBar
import com.jetfi.wifiesim.R
import com.torleren.ferrari.ui.basic.BaseActivity

class WebViewActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        intent.getBooleanExtra("check_sim_support", false)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_common_webview)
        val toolbar = intent.getStringExtra("toolbar")
        // Passes true only when the "toolbar" extra equals "0".
        setToolbarTitle(toolbar == "0", "")
        val urlStr = intent.getStringExtra("url")
        if (urlStr.isNullOrBlank()) {
            loadDefaultUrl()
        } else {
            loadPageWithUrl(urlStr)
        }
    }

    private fun loadDefaultUrl() {
        findViewById<CustomWebView>(R.id.webView).loadUrl("https://www.vendor.example/")
    }

    private fun loadPageWithUrl(urlStr: String) {
        findViewById<CustomWebView>(R.id.webView).setUrl(urlStr)
            .setProgressBar(findViewById<ProgressBar>(R.id.progressBar))
            .setJavaScriptEnabled(true)
            .setDomStorageEnabled(true)
            .useDefaultWebViewClient()
            .useDefaultChromeClient()
            .load()
    }

    override fun onDestroy() {
        // Releases the web view before the base class tears the activity down.
        findViewById<CustomWebView>(R.id.webView)?.release()
        super.onDestroy()
    }

    override fun finish() {
        // Since finish also steps back through history, calling it on a page with history goes
        // back instead of closing.
        if (findViewById<CustomWebView>(R.id.webView) != null && findViewById<CustomWebView>(R.id.webView).canGoBack()) {
            findViewById<CustomWebView>(R.id.webView)?.goBack()
        } else {
            super.finish()
        }
    }

    override fun onBackPressed() {
        if (findViewById<CustomWebView>(R.id.webView) != null && findViewById<CustomWebView>(R.id.webView).canGoBack()) {
            findViewById<CustomWebView>(R.id.webView)?.goBack()
        } else {
            super.onBackPressed()
        }
    }

    companion object
}
