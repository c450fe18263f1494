package com.torleren.ferrari.ui.profile

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

/**
 * WebView set up through chained setters: each applies its setting at once and returns this view,
 * useDefaultWebViewClient() installs the client that reports to the page listener and load() opens
 * the URL given to setUrl.
 */
class CustomWebView : WebView {
    private var pageUrl: String? = null
    private var pageListener: PageListener? = null
    private var progressBar: ProgressBar? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    interface PageListener {
        fun onPageStarted(view: WebView, url: String)
        fun onPageFinished(view: WebView, url: String)
    }

    fun setUrl(url: String): CustomWebView {
        pageUrl = url
        return this
    }

    fun setEncoding(encoding: String): CustomWebView {
        settings.defaultTextEncodingName = encoding
        return this
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun setJavaScriptEnabled(enabled: Boolean): CustomWebView {
        settings.javaScriptEnabled = enabled
        return this
    }

    fun setDomStorageEnabled(enabled: Boolean): CustomWebView {
        settings.domStorageEnabled = enabled
        return this
    }

    /** Without the cache every page comes from the network. */
    fun setCacheEnabled(enabled: Boolean): CustomWebView {
        settings.cacheMode = if (enabled) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_NO_CACHE
        return this
    }

    fun setZoomEnabled(enabled: Boolean): CustomWebView {
        settings.builtInZoomControls = enabled
        settings.displayZoomControls = enabled
        return this
    }

    fun setSupportZoom(support: Boolean): CustomWebView {
        settings.setSupportZoom(support)
        return this
    }

    /** The page reaches the bridge's @JavascriptInterface methods as window.JsInterface. */
    @SuppressLint("JavascriptInterface", "AddJavascriptInterface")
    fun addJsBridge(bridge: Any): CustomWebView {
        addJavascriptInterface(bridge, JS_INTERFACE)
        return this
    }

    fun setPageListener(listener: PageListener): CustomWebView {
        pageListener = listener
        return useDefaultWebViewClient()
    }

    /** The bar shows the loading progress once useDefaultChromeClient is set. */
    fun setProgressBar(bar: ProgressBar): CustomWebView {
        progressBar = bar
        return this
    }

    /** Installs the client that keeps links in this view and reports page starts and ends to the page listener. */
    fun useDefaultWebViewClient(): CustomWebView {
        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                pageListener?.onPageStarted(view, url)
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                pageListener?.onPageFinished(view, url)
            }
        }
        return this
    }

    /** Installs the chrome client that moves the progress bar and hides it when the page is loaded. */
    fun useDefaultChromeClient(): CustomWebView {
        webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                progressBar?.progress = newProgress
                progressBar?.visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
            }
        }
        return this
    }

    /** Opens the URL given to setUrl; nothing happens without one. */
    fun load(): CustomWebView {
        pageUrl?.let { loadUrl(it) }
        return this
    }

    fun refresh() {
        reload()
    }

    /** Later loads take the page from the cache when it holds one, else from the network. */
    fun showCachedPage() {
        settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
    }

    fun release() {
        stopLoading()
        removeJavascriptInterface(JS_INTERFACE)
        webViewClient = WebViewClient()
        destroy()
    }

    companion object {
        private const val JS_INTERFACE = "JsInterface"
    }
}
