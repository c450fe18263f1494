/*
 * Shows a home page in an embedded web view, picking its address from the device language, and
 * shows a status panel with tap-to-retry when the device is offline. onViewCreated styles the
 * status bar and calls setupContent, which chooses the URL and passes it to loadUrl; loadUrl
 * configures the web view with a JS bridge and a page listener. openUrl and retry share
 * reloadPending and pendingUrl with that listener: openUrl sets them and refreshes the page, and
 * the next page start loads the pending URL instead. handleBackPressed walks back through web
 * history, and onDestroyView releases the web view.
 */
package app.areas

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.auth.SystemInfoUtil
import app.util2.CommonUtil
import com.jetfi.wifiesim.R
import com.jetfi.wifiesim.R as FerrariR
import com.torleren.ferrari.ui.basic.BaseActivity
import com.torleren.ferrari.ui.profile.CustomWebView
import login.web.TokenCallback
import login.web.WebJsBridge
import java.nio.charset.StandardCharsets
import java.util.Locale

class HomeFragment : Fragment() {

    /**
     * Set by openUrl and cleared by onPageStarted at the first page start after that; while set,
     * that page start is replaced by a load of pendingUrl. If reloadOrWarn stops because there is
     * no network, the flag stays set until some later page start.
     */
    private var reloadPending = false
    private var pendingUrl = ""

    companion object

    fun retry() {
        activity?.let { reloadOrWarn(it) }
    }
    /**
     * Offline, this only shows a toast and leaves the view unchanged; online, it shows the loading
     * image and refreshes the web view, which fires onPageStarted again.
     */
    private fun reloadOrWarn(activity: FragmentActivity) {
        if (!CommonUtil.isNetworkConnected(activity)) {
            (activity as BaseActivity).showToast(R.string.net_connect_exception)
            return
        }
        view?.findViewById<ImageView>(FerrariR.id.ivLoading)?.visibility =
            View.VISIBLE
        view?.findViewById<CustomWebView>(FerrariR.id.webView)?.refresh()
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as BaseActivity).setStatusBarColorRes(requireActivity(), R.color.white)
        (activity as BaseActivity).setLightStatusBar(true)
        setupContent()
    }

    private fun setupContent() {
        val activity = activity ?: return

        // Offline, this shows the status page with a reason and detail text and makes both it and
        // the loading image retry on tap; the URL below is still loaded either way.
        if (!CommonUtil.isNetworkConnected(activity)) {
            requireView().findViewById<View>(FerrariR.id.status_page).visibility = View.VISIBLE
            val ivLoading = requireView().findViewById<ImageView>(FerrariR.id.ivLoading)
            ivLoading.visibility = View.GONE
            requireView().findViewById<TextView>(FerrariR.id.tvReason).text =
                getString(R.string.network_detected)
            requireView().findViewById<TextView>(FerrariR.id.tv_detail).text =
                getString(R.string.network_no_detail)
            ivLoading.setOnClickListener { reloadOrWarn(activity) }
            requireView().findViewById<View>(FerrariR.id.status_page).setOnClickListener { reloadOrWarn(activity) }
        }

        // Non-Japanese example: language "zh" maps to "zh-Hant-TW" and gives "?l=tw", while "fr"
        // falls back to "en-US" and gives "?l=en".
        val pageUrl = if (SystemInfoUtil.isJapanese()) {
            "https://esim.provider.example/home-jp?l=ja"
        } else {
            val rawLang = Locale.getDefault().language
            val localeStr = when {
                toLocaleTag(rawLang) == "zh-Hant-TW" || toLocaleTag(rawLang) == "" -> "?l=tw"
                else -> "?l=en"
            }
            "https://esim.provider.example/$localeStr"

        }

        loadUrl(pageUrl)
    }

    /**
     * Any language other than "ja", "en" or "zh" falls back to "en-US".
     */
    fun toLocaleTag(language: String): String = when (language) {
        "ja" -> "ja-JP"
        "en" -> "en-US"
        "zh" -> "zh-Hant-TW"
        else -> "en-US"
    }

    private fun loadUrl(pageUrl: String) {
        // Read once here, so the check in onPageStarted uses the language at load time rather than
        // at page start.
        val language = Locale.getDefault().language
        requireView().findViewById<CustomWebView>(FerrariR.id.webView)
            .setUrl(pageUrl)
            .setEncoding(StandardCharsets.UTF_8.toString())
            .setJavaScriptEnabled(true)
            .setDomStorageEnabled(true)
            .setZoomEnabled(false)
            .setCacheEnabled(false)
            .addJsBridge(
                WebJsBridge(
                    0,
                    activity as BaseActivity,
                    requireView().findViewById<CustomWebView>(FerrariR.id.webView),
                    TokenLogger()
                )
            )

            .setPageListener(object : CustomWebView.PageListener {
                override fun onPageStarted(view: WebView, url: String) {
                    // A pending openUrl wins over the locale check; the flag is cleared before
                    // loading so that this load's own page start does not redirect again.
                    if (reloadPending) {
                        reloadPending = false
                        view.loadUrl(pendingUrl)
                        return
                    }
                    // An English page under a Chinese locale is replaced by the requested page
                    if (url.contains("l=en")) {
                        // Under language "zh", any page whose URL contains "l=en" is swapped for
                        // the pageUrl chosen in setupContent.
                        if (toLocaleTag(language) == "zh-Hant-TW" || toLocaleTag(language) == "") {
                            view.loadUrl(pageUrl)
                        }
                    }
                }

                override fun onPageFinished(view: WebView, url: String) {
                    activity?.let {
                        // Offline, the loading image and status page stay visible, so the panel
                        // set up by setupContent remains on screen.
                        if (!CommonUtil.isNetworkConnected(it.applicationContext)) return@let
                        this@HomeFragment.view?.findViewById<ImageView>(FerrariR.id.ivLoading)?.visibility =
                            View.GONE
                        this@HomeFragment.view?.findViewById<View>(FerrariR.id.status_page)?.visibility = View.GONE
                    }
                }
            })
            .useDefaultWebViewClient()
            .load()
    }

    /**
     * Returns false after stepping back in the web history, and true when the web view is absent
     * or has no history left.
     */
    fun handleBackPressed(): Boolean {
        val webView = view?.findViewById<CustomWebView>(FerrariR.id.webView)
        return if (webView != null && webView.canGoBack()) {
            view
            ?.findViewById<CustomWebView>(FerrariR.id.webView)?.goBack()
            false
        } else {
            true
        }
    }
    /**
     * An empty URL is ignored and leaves the pending state untouched.
     */
    fun openUrl(url: String) {
        if (url.isNotEmpty()) {
            reloadPending = true
            pendingUrl = url
            retry()
        }
    }

    override fun onDestroyView() {
        // The WebView is released before super.onDestroyView(), while the view is still there.
        view?.findViewById<CustomWebView>(FerrariR.id.webView)
            ?.let { it.release() }
        super.onDestroyView()
    }

    /**
     * Logs only that a token arrived, never the token value.
     */
    private class TokenLogger : TokenCallback {
        override fun onTokenReceived(token: String) {
            Log.e("LHome>>", "token received")
        }
    }
}
