/*
 * Hosts a profile web page in a CustomWebView and manages a loading spinner and an offline status
 * page around it. When the view is created, the fragment sets the status bar and calls
 * loadProfile. loadProfile shows the status page if there is no network, then configures and loads
 * the page either way. Page callbacks hide the spinner after a delay, strip "l=en" from URLs for
 * Chinese locales, and redirect to a URL queued by openUrl. reloadPending and pendingUrl carry
 * that queued URL from openUrl to the next onPageStarted.
 */
package app.ui

import android.os.Bundle
import android.text.TextUtils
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
import app.cache.AppCache
import app.util2.CommonUtil
import com.jetfi.wifiesim.R
import com.jetfi.wifiesim.R as FerrariR
import com.torleren.ferrari.ui.basic.BaseActivity
import com.torleren.ferrari.ui.profile.CustomWebView
import dispatch.CallbackDispatcher
import callback.ActionCallback
import java.nio.charset.StandardCharsets
import java.util.Locale
import login.web.TokenCallback
import login.web.WebJsBridge

class ProfileFragment : Fragment() {
    /**
     * Read once when the fragment is constructed, so a locale change after that is not seen.
     */
    private val language = Locale.getDefault().language
    /**
     * Set only by openUrl and cleared by the next onPageStarted, which then loads pendingUrl
     * instead of the page that was starting.
     */
    private var reloadPending = false
    private var pendingUrl = ""

    init {
        run {
            // Result is not used.
            toWebLanguageTag(language) == "zh-Hant-TW"
        }
    }

    class HideLoadingTask(private val fragment: ProfileFragment) : ActionCallback() {
        override fun execute(): Boolean {
            // The view can be gone by the time this delayed task runs, so each lookup tolerates
            // null and hides whatever is still present.
            val v = fragment.view?.findViewById<View>(FerrariR.id.status_page)
            if (v != null) {
                v.visibility = View.GONE
            }
            val iv = fragment.view?.findViewById<ImageView>(FerrariR.id.ivLoading)
            if (iv != null) {
                iv.visibility = View.GONE
            }
            return true
        }

        /**
         * Reports true to the dispatcher, because the task touches views.
         */
        override fun isMainThread(): Boolean = true
    }

    class LoggingTokenListener internal constructor() : TokenCallback {
        override fun onTokenReceived(token: String) {
            Log.e("Profile>>", "token received")
        }
    }

    fun getLanguage(): String = language

    /**
     * Maps a language code to a web tag. For example, "zh" gives "zh-Hant-TW", "ja" gives "ja-JP",
     * and any other code, including an empty one, gives "en-US".
     */
    fun toWebLanguageTag(language: String): String {
        return when (language) {
            "zh" -> "zh-Hant-TW"
            "ja" -> "ja-JP"
            else -> "en-US"
        }
    }

    companion object {
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onDestroyView() {
        // Released before super.onDestroyView, while the fragment's view can still be looked up.
        val webView = view?.findViewById<CustomWebView>(FerrariR.id.webView)
        webView?.release()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as BaseActivity).setStatusBarColorRes(requireActivity(), R.color.white)
        (activity as BaseActivity).setLightStatusBar(true)
        loadProfile()
    }

    private fun loadProfile() {
        // A detached fragment has no activity, so nothing is loaded.
        val act: FragmentActivity = activity ?: return
        // When offline, the status page is shown and the spinner is hidden, and tapping either one
        // retries through reloadWebView. There is no return here, so the page still loads below.
        if (!CommonUtil.isNetworkConnected(act)) {
            requireView().findViewById<View>(FerrariR.id.status_page).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(FerrariR.id.ivLoading).visibility = View.GONE
            requireView().findViewById<TextView>(FerrariR.id.tvReason)
                .text = getString(R.string.network_detected)
            requireView().findViewById<TextView>(FerrariR.id.tv_detail)
                .text = getString(R.string.network_no_detail)
            requireView().findViewById<ImageView>(FerrariR.id.ivLoading)
                .setOnClickListener { onIconRetryClick(act, it) }
            requireView().findViewById<View>(FerrariR.id.status_page)
                .setOnClickListener { onStatusRetryClick(act, it) }
        }
        loadProfileUrl("https://app.carrier.example/me/")
    }

    private fun onIconRetryClick(act: FragmentActivity, v: View) {
        reloadWebView(act)
    }

    private fun onStatusRetryClick(act: FragmentActivity, v: View) {
        reloadWebView(act)
    }

    private fun reloadWebView(act: FragmentActivity) {
        // An offline retry only shows a toast and leaves the status page as it is.
        if (!CommonUtil.isNetworkConnected(act)) {
            (act as BaseActivity).showToast(R.string.net_connect_exception)
            return
        }
        val webView = view?.findViewById<CustomWebView>(FerrariR.id.webView)
        // The spinner is shown when the current URL is the root page. On any other URL, including
        // when there is no web view, it is shown only if no account is cached.
        if (webView?.url != "https://app.carrier.example/") {
            if (AppCache.getAccount(act).isNullOrEmpty()) {
                requireView().findViewById<ImageView>(FerrariR.id.ivLoading).visibility = View.VISIBLE
            }
        } else {
            requireView().findViewById<ImageView>(FerrariR.id.ivLoading).visibility = View.VISIBLE
        }
        view?.findViewById<CustomWebView>(FerrariR.id.webView)?.refresh()
    }

    private fun loadProfileUrl(url: String) {
        val act: FragmentActivity = activity ?: return
        val webView: CustomWebView = requireView().findViewById(FerrariR.id.webView)
        webView.setUrl(url)
            .setEncoding(StandardCharsets.UTF_8.toString())
            .setJavaScriptEnabled(true)
            .setDomStorageEnabled(true)
            .setZoomEnabled(false)
            .setSupportZoom(false)
            .addJsBridge(
                WebJsBridge(
                    0,
                    act as BaseActivity,
                    requireView().findViewById(FerrariR.id.webView),
                    LoggingTokenListener(),
                ),
            )
            .setPageListener(object : CustomWebView.PageListener {
                override fun onPageStarted(view: WebView, url: String) {
                    // One-shot redirect: the flag is cleared before loadUrl, so the page start
                    // that loadUrl triggers does not redirect again.
                    if (reloadPending) {
                        reloadPending = false
                        view.loadUrl(pendingUrl)
                        return
                    }
                    // For a "zh" locale, a URL such as "a?l=en&x=1" is reloaded as "a?&x=1".
                    if (url.contains("l=en") && (toWebLanguageTag(getLanguage()) == "zh-Hant-TW" || toWebLanguageTag(getLanguage()) == "")) {
                        view.loadUrl(url.replace("l=en", ""))
                    }
                }

                override fun onPageFinished(view: WebView, url: String) {
                    // The spinner is hidden only when an account is cached, the device is online
                    // and the spinner is visible. It is hidden after a 500 ms delay through the
                    // dispatcher.
                    if (!TextUtils.isEmpty(AppCache.getAccount(act))) {
                        if (!CommonUtil.isNetworkConnected(act)) {
                            return
                        }
                        val iv = this@ProfileFragment.view?.findViewById<ImageView>(FerrariR.id.ivLoading)
                        if (iv != null && iv.visibility == View.VISIBLE) {
                            CallbackDispatcher.getInstance().postDelayed(HideLoadingTask(this@ProfileFragment), 500)
                        }
                    }
                }
            })
            .load()
        // Runs after load(). When an account is cached, the web view is also asked for its cached
        // page.
        if (!AppCache.getAccount(act).isNullOrEmpty()) {
            requireView().findViewById<CustomWebView>(FerrariR.id.webView).showCachedPage()
        }
    }

    fun reloadIfAttached() {
        val act = activity ?: return
        reloadWebView(act)
    }

    fun reloadIfProfilePage() {
        val webView = view?.findViewById<CustomWebView>(FerrariR.id.webView)
        // Reloads only while the web view is on the root URL. reloadIfAttached still does the
        // network check.
        if (webView?.url == "https://app.carrier.example/") {
            reloadIfAttached()
        }
    }

    fun openUrl(url: String) {
        // The flag and URL are set before the reload, so the reload's onPageStarted can redirect.
        // If the fragment is detached, they wait for the next page start.
        reloadPending = true
        pendingUrl = url
        reloadIfAttached()
    }
}
