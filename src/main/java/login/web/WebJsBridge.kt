/*
 * Exposes native functions to JavaScript running in a WebView: session data, device and locale
 * info, email account login, logout and link opening. Getters read stored preferences or system
 * values, while saveToken and saveEmail write them. saveEmail drives LoginUtil.loginWithOauth, and
 * a successful result calls the page's saveEmailSuccess function. The bridge's own
 * saveEmailSuccess then completes sign-in: it records the account login type, notifies LoginUtil
 * with bridgeId and closes the login screens. startDeeplink routes each link by scheme to the
 * store, an external app or the in-app SchemeRouter.
 */
package login.web

import android.app.LocaleManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.LocaleList
import android.text.TextUtils
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import broadcast.BroadcastAction
import com.jetfi.wifiesim.R
import com.torleren.ferrari.App
import com.torleren.ferrari.ui.account.ForgetEnterActivity
import com.torleren.ferrari.ui.account.SelectLoginMethodActivity
import com.torleren.ferrari.ui.basic.BaseActivity
import com.torleren.ferrari.ui.main.MainActivity
import app.errors.ErrorCode
import esim.EsimSupport
import app.dialogs.AppPreferences
import app.dialogs.LoginUtil
import app.dialogs.SchemeRouter
import logging.AppLogger
import app.auth.ActivityTracker
import app.auth.AppInfo
import app.auth.SystemInfoUtil
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.util.Locale

/**
 * bridgeId is passed unchanged to LoginUtil.loginWithOauth and LoginUtil.onSignInSuccess.
 * tokenCallback may be null, in which case a saved token is only stored in preferences.
 */
class WebJsBridge(private val bridgeId: Int, activity: BaseActivity, view: WebView, tokenCallback: TokenCallback?) {
    private val tag = "JsInterface"
    private val activity: BaseActivity
    private val tokenCallback: TokenCallback?
    private val webView: WebView
    /**
     * Passed as the source to loginWithOauth and stored by saveEmailSuccess through setUserPsw; no
     * code here assigns it a new value.
     */
    private var source = "examplesim"

    init {
        this.activity = activity
        AppPreferences.getUrlEsimMore(this.activity)
        webView = view
        this.tokenCallback = tokenCallback
    }

    private fun tryOpenMarket(context: Context, url: String): Boolean {
        if (url.startsWith("https://play.google.com/store/apps/details?id=")) {
            val uri = Uri.parse(url)
            val packageName = uri.getQueryParameter("id")
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("market://details?id=$packageName")
                context.startActivity(intent)
                return true
            } catch (e: Exception) {

            }
        }
        return false
    }

    /**
     * Clears stored login data, broadcasts the LOGOUT action locally with page 0, then opens
     * MainActivity on page 0. Both logout and deleteAccount use it.
     */
    private fun logoutAndGoHome() {
        LoginUtil.clearLoginData(activity)

        // The action string is the enum constant's name, so receivers must register for that exact
        // name.
        val logout = Intent(BroadcastAction.LOGOUT.name)
        logout.putExtra("page", 0)
        LocalBroadcastManager.getInstance(activity).sendBroadcast(logout)

        val intent = Intent(activity, MainActivity::class.java)
        intent.putExtra("page", 0)
        activity.startActivity(intent)
    }

    /**
     * Runs an account login for the given email and handles the callback result. "SUCCESS" hands
     * control to the page. A result containing the RT_NOBEL_ERROR_1002 code repeats the call with
     * grantType 1. Any other result, null included, clears the stored H5 token and both email
     * values, then shows the error message.
     */
    private fun submitAccountEmail(email: String, appSignature: String, grantType: Int) {
        if (activity == null) return

        // Stored before the request, so getEmail returns the new address while the login is
        // pending; it is cleared again on failure.
        AppPreferences.setEmailLoginH5(activity, email)

        LoginUtil.loginWithOauth(email, appSignature, source, grantType, null, null, "ACCOUNT_LOGIN", activity, bridgeId, { result: String? ->
            if (result == "SUCCESS") {
                webView.evaluateJavascript("javascript:saveEmailSuccess()", { s -> AppLogger.log("LoginUtil", "saveEmailSuccess: " + s) })
            } else {
                if (result != null && result.contains(ErrorCode.RT_NOBEL_ERROR_1002.code)) {
                    submitAccountEmail(email, appSignature, 1)
                } else {
                    AppPreferences.setH5Token(activity, "")
                    AppPreferences.setEmailLogin(activity, "")
                    AppPreferences.setEmailLoginH5(activity, "")
                    activity.showToast(ErrorCode.messageOf(result))
                }
            }
        })
    }

    /**
     * Any exception from parsing or starting the activity, such as no app being able to handle the
     * URI, ends in a long toast asking the user to install an app.
     */
    private fun openExternalUri(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        try {
            intent.data = Uri.parse(url)
            context.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(context, R.string.install_app_before_used, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * On the app side, deletion is only a local logout and a return to the home page; returns true
     * once that has run.
     */
    @JavascriptInterface
    fun deleteAccount(): Boolean {
        AppLogger.log(tag, "js call deleteAccount")

        if (activity == null) {
            AppLogger.log(tag, "js call deleteAccount: activity == null")
            return false
        }

        logoutAndGoHome()

        return true
    }

    @JavascriptInterface
    fun getAppVersion(): String {
        AppLogger.log(tag, "js call getAppVersion")
        if (activity == null) {
            AppLogger.log(tag, "js call getAppVersion: activity == null")
            return ""
        }
        return AppInfo.getVersionName(activity)
    }

    @JavascriptInterface
    fun getDeviceId(): String {
        AppLogger.log(tag, "js call getDeviceId")
        if (activity == null) {
            AppLogger.log(tag, "js call getDeviceId: activity == null")
            return ""
        }

        return SystemInfoUtil.getAndroidId()
    }

    @JavascriptInterface
    fun getEmail(): String? {
        AppLogger.log(tag, "js call getEmail")
        if (activity == null) {
            AppLogger.log(tag, "js call getEmail: activity == null")
            return ""
        }
        return AppPreferences.getEmailLoginH5(activity)
    }

    @JavascriptInterface
    fun getEuiccEnabled(): Int {
        AppLogger.log(tag, "js call getEuiccEnabled")
        if (activity == null) {
            AppLogger.log(tag, "js call getEuiccEnabled: activity == null")
            return 1
        }
        // Returns 1 when eSIM is enabled and 0 otherwise.
        return if (!EsimSupport.getInstance(activity).isEsimEnabled()) 0 else 1
    }

    /**
     * Reports the per-app locale only on API 33 and later. An empty app locale list gives
     * "system-" plus the default locale tag, e.g. "system-en-US"; otherwise it returns the
     * comma-joined tags, such as "fr-FR". Older versions return "".
     */
    @JavascriptInterface
    fun getLanguage(): String {
        AppLogger.log(tag, "js call getLanguage")
        val language: String
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val manager = App.instance.getSystemService(LocaleManager::class.java)
            val appLocales = manager.getApplicationLocales()

            AppLogger.log(tag, "js call getLanguage currentAppLocales: " + appLocales.toLanguageTags())
            language = if (appLocales.isEmpty) {
                val systemLocale = Locale.getDefault()
                val languageTag = systemLocale.toLanguageTag()
                AppLogger.log(tag, "js call getLanguage getDefault(): " + languageTag)
                "system-" + languageTag
            } else {
                appLocales.toLanguageTags()
            }
        } else {
            language = ""
        }
        AppLogger.log(tag, "js call getLanguage: " + language)
        return language
    }

    @JavascriptInterface
    fun getOs(): String {
        AppLogger.log(tag, "js call getOs")
        if (activity == null) {
            AppLogger.log(tag, "js call getOs: activity == null")
            return ""
        }
        return "Android"
    }

    @JavascriptInterface
    fun getOsVersion(): String {
        AppLogger.log(tag, "js call getOsVersion")
        if (activity == null) {
            AppLogger.log(tag, "js call getOsVersion: activity == null")
            return ""
        }
        return Build.VERSION.RELEASE
    }

    @JavascriptInterface
    fun getToken(): String? {
        AppLogger.log(tag, "js call getToken")
        if (activity == null) {
            AppLogger.log(tag, "js call getToken: activity == null")
            return ""
        }
        // Returns the token last stored by saveToken, or "" after submitAccountEmail has failed
        // and cleared it.
        return AppPreferences.getH5Token(activity)
    }

    @JavascriptInterface
    fun logout(): Boolean {
        AppLogger.log(tag, "js call logout")

        if (activity == null) {
            AppLogger.log(tag, "js call logout: activity == null")
            return false
        }

        // Unlike deleteAccount, shows a logged-out toast before the same logout flow.
        activity.showToast(R.string.logged_out)

        logoutAndGoHome()

        return true
    }

    /**
     * emailApp is passed to submitAccountEmail as its appSignature argument. If either value is
     * empty, the call stops and nothing is stored.
     */
    @JavascriptInterface
    fun saveEmail(emailH5: String, emailApp: String, grantType: Int) {
        AppLogger.log(tag, "js call saveEmailH5: $emailH5, emailApp: $emailApp, type: $grantType")
        if (activity == null) {
            AppLogger.log(tag, "js call saveEmail: activity == null")
            return
        }
        if (TextUtils.isEmpty(emailH5) || TextUtils.isEmpty(emailApp)) {
            AppLogger.log(tag, "js call saveEmail: email == null")
            return
        }
        submitAccountEmail(emailH5, emailApp, grantType)
    }

    @JavascriptInterface
    fun saveEmailSuccess(): Boolean {
        AppLogger.log(tag, "js call saveEmailSuccess")
        if (activity == null) {
            AppLogger.log(tag, "js call saveEmailSuccess: activity == null")
            return false
        }

        AppPreferences.setUserPsw(activity, source)
        // This login type matches the "ACCOUNT_LOGIN" value passed to loginWithOauth.
        AppPreferences.setLoginType(activity, "ACCOUNT_LOGIN")

        LoginUtil.onSignInSuccess(bridgeId, activity)
        LoginUtil.checkAndUploadDeviceInfo(activity)

        Toast.makeText(activity, R.string.login_success, Toast.LENGTH_SHORT).show()

        // Closes any open login-method and forget screens, so the user does not go back to them.
        ActivityTracker.finishActivitiesOf(SelectLoginMethodActivity::class.java)
        ActivityTracker.finishActivitiesOf(ForgetEnterActivity::class.java)

        return true
    }

    @JavascriptInterface
    fun saveToken(token: String) {
        AppLogger.log(tag, "js call saveToken")
        if (activity == null) {
            AppLogger.log(tag, "js call saveToken: activity == null")
            return
        }
        if (TextUtils.isEmpty(token)) {
            AppLogger.log(tag, "js call saveToken: token == null")
            return
        }

        // The callback receives the token before it is written to preferences.
        if (this.tokenCallback != null) {
            this.tokenCallback.onTokenReceived(token)
        }
        AppPreferences.setH5Token(activity, token)
    }

    /**
     * Has no effect below API 33. The exact value "system" clears the app locale list, so the app
     * follows the system language; any other value becomes a single-locale list, e.g. "de".
     * getLanguage reports the system case as "system-" plus a tag, not the bare word.
     */
    @JavascriptInterface
    fun setLanguage(language: String) {
        AppLogger.log(tag, "js call setLanguage:$language")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return
        }

        if (language == "system") {
            val manager = App.instance.getSystemService(LocaleManager::class.java)
            manager.setApplicationLocales(LocaleList.getEmptyLocaleList())
            return
        }

        val manager = App.instance.getSystemService(LocaleManager::class.java)
        manager.setApplicationLocales(LocaleList(Locale.forLanguageTag(language)))
    }

    @JavascriptInterface
    fun startDeeplink(deeplink: String) {
        AppLogger.log(tag, "js call startDeeplink: $deeplink")
        if (activity == null) {
            AppLogger.log(tag, "js call startDeeplink: activity == null")
            return
        }

        val uri = Uri.parse(deeplink)

        val scheme = uri.scheme
        val safeScheme = scheme ?: ""

        // A string without a scheme, such as "foo/bar", gives a null scheme, so the call logs and
        // returns.
        if (TextUtils.isEmpty(safeScheme)) {
            AppLogger.log(tag, "js call startDeeplink: scheme == null")
            return
        }

        // http and https links first try the store rewrite, then an external view of the parsed
        // URI.
        if (safeScheme == "http" || safeScheme == "https") {
            if (tryOpenMarket(activity, deeplink)) {
                return
            }
            openExternalUri(activity, uri.toString())
        } else if (safeScheme == "wifiesim") {
            SchemeRouter.routeUri(activity, deeplink)
        } else if (safeScheme != "about") {
            openExternalUri(activity, deeplink)
        }
    }
}
