/*
 * Wraps one shared preferences store named "preferences" with a typed setter and getter per key,
 * so callers never handle key strings or defaults themselves. Every method reopens the store
 * through getPreferences, and every write goes through apply(), which updates the in-memory copy
 * at once and saves to disk in the background, so a getter called right after a setter already
 * sees the new value. Defaults differ by key: most flags start false, but first_login, switch_tip
 * and the test_ flags start true. markFirstOpen, markAgreeStatement, setEnvironment and
 * markLoginSuccessWithPermission only ever write true, so those flags cannot be cleared through
 * this object.
 */
package app.dialogs

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import app.util2.JsonUtil

@Suppress("DEPRECATION", "NAME_SHADOWING", "unused")
object AppPreferences {

    @SuppressLint("InlinedApi")
    fun getPreferences(context: Context): SharedPreferences {
        // MODE_MULTI_PROCESS is added only on HONEYCOMB or later, where the constant exists; on
        // older levels the conditional gives 0 and only MODE_APPEND is passed, which is why the
        // InlinedApi lint warning is suppressed above.
        return context.getSharedPreferences("preferences", Context.MODE_APPEND or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) Context.MODE_MULTI_PROCESS else 0)
    }

    fun setUserPsw(context: Context, psw: String?) {
        // A null password stores null, which removes the key, so getUserPsw then returns ""; any
        // other value is stored as the output of JsonUtil.toJson rather than as the raw text.
        getPreferences(context).edit().putString("user_psw", if (psw == null) null else JsonUtil.toJson(psw)).apply()
    }

    fun getUserPsw(context: Context): String? {
        // Returns the stored text as written, without reversing JsonUtil.toJson, or "" when the
        // key is absent.
        return getPreferences(context).getString("user_psw", "")
    }

    fun setUrlOpenInOther(context: Context, result: String) {
        getPreferences(context).edit().putString("URLOpenInOther", result).apply()
    }

    fun getUrlOpenInOther(context: Context): String {
        // The elvis fallback turns a null from getString into "", so this getter and the other
        // String getters declared non-null never return null.
        return getPreferences(context).getString("URLOpenInOther", "") ?: ""
    }

    fun setUrlEsimMore(context: Context, result: String) {
        getPreferences(context).edit().putString("URLeSimMore", result).apply()
    }

    fun getUrlEsimMore(context: Context): String {
        return getPreferences(context).getString("URLeSimMore", "") ?: ""
    }

    fun setEmailLogin(context: Context, result: String) {
        getPreferences(context).edit().putString("emailLogin", result).apply()
    }

    fun getEmailLogin(context: Context): String {
        return getPreferences(context).getString("emailLogin", "") ?: ""
    }

    fun setEmailLoginH5(context: Context, result: String) {
        getPreferences(context).edit().putString("emailLoginH5", result).apply()
    }

    fun getEmailLoginH5(context: Context): String {
        return getPreferences(context).getString("emailLoginH5", "") ?: ""
    }

    fun setLoginType(context: Context, loginType: String) {
        getPreferences(context).edit().putString("login_type", loginType).apply()
    }

    fun getLoginType(context: Context): String? {
        return getPreferences(context).getString("login_type", "")
    }

    fun markFirstOpen(context: Context) {
        // SchemeRouter.routeHost reads this flag and sends every wifiesim link to SplashActivity
        // until this has run once.
        getPreferences(context).edit().putBoolean("first_open", true).apply()
    }

    fun isFirstOpen(context: Context): Boolean {
        return getPreferences(context).getBoolean("first_open", false)
    }

    fun markAgreeStatement(context: Context) {
        getPreferences(context).edit().putBoolean("agree_statement", true).apply()
    }

    fun isAgreeStatement(context: Context): Boolean {
        return getPreferences(context).getBoolean("agree_statement", false)
    }

    fun setNetLog(context: Context, netLog: Boolean) {
        getPreferences(context).edit().putBoolean("net_log", netLog).apply()
    }

    fun isNetLog(context: Context): Boolean {
        return getPreferences(context).getBoolean("net_log", false)
    }

    fun setEnvironment(context: Context) {
        getPreferences(context).edit().putBoolean("environment", true).apply()
    }

    fun isEnvironment(context: Context): Boolean {
        return getPreferences(context).getBoolean("environment", false)
    }

    fun setFirstLogin(context: Context, firstLogin: Boolean) {
        getPreferences(context).edit().putBoolean("first_login", firstLogin).apply()
    }

    fun isFirstLogin(context: Context): Boolean {
        // Defaults to true, so a fresh install counts as a first login until setFirstLogin(false)
        // is stored.
        return getPreferences(context).getBoolean("first_login", true)
    }

    fun setSkipSplash(context: Context, index: Int) {
        getPreferences(context).edit().putInt("key_skip_splash", index).apply()
    }

    fun getSkipSplash(context: Context): Int {
        // Returns 0 when no index has been stored yet.
        return getPreferences(context).getInt("key_skip_splash", 0)
    }

    fun setTestAlipay(context: Context, enabled: Boolean) {
        getPreferences(context).edit().putBoolean("test_alipay", enabled).apply()
    }

    fun isTestAlipay(context: Context): Boolean {
        // Defaults to true, as do the other test_ flags below, so these behaviours are on until
        // explicitly set to false.
        return getPreferences(context).getBoolean("test_alipay", true)
    }

    fun setDontTipUnsupportESim(context: Context, isDontTip: Boolean) {
        getPreferences(context).edit().putBoolean("dontTipUnSupportESim", isDontTip).apply()
    }

    fun isDontTipUnsupportESim(context: Context): Boolean {
        return getPreferences(context).getBoolean("dontTipUnSupportESim", false)
    }

    fun isTokenExpired(context: Context): Boolean {
        return getPreferences(context).getBoolean("key_token_expired", false)
    }

    fun setTokenExpired(context: Context, expired: Boolean) {
        getPreferences(context).edit().putBoolean("key_token_expired", expired).apply()
    }

    fun setTestGetCard(context: Context, enabled: Boolean) {
        getPreferences(context).edit().putBoolean("test_get_card", enabled).apply()
    }

    fun isTestGetCard(context: Context): Boolean {
        return getPreferences(context).getBoolean("test_get_card", true)
    }

    fun setTestAsynOrder(context: Context, enabled: Boolean) {
        getPreferences(context).edit().putBoolean("test_asyn_order", enabled).apply()
    }

    fun isTestAsynOrder(context: Context): Boolean {
        return getPreferences(context).getBoolean("test_asyn_order", true)
    }

    fun setTestEnableEsim(context: Context, enabled: Boolean) {
        getPreferences(context).edit().putBoolean("test_enable_esim", enabled).apply()
    }

    fun isTestEnableEsim(context: Context): Boolean {
        return getPreferences(context).getBoolean("test_enable_esim", true)
    }

    fun saveDeviceInfo(context: Context, account: String, androidId: String, model: String, os: String, appVersion: String, androidVersion: String, eid: String) {
        // Fields are joined in this fixed order with no escaping, so a comma inside any argument
        // adds an extra separator and shifts every later field for anything that splits the string
        // on commas.
        val content = "$account,$androidId,$model,$os,$appVersion,$androidVersion,$eid"
        getPreferences(context).edit().putString("device_info", content).apply()
    }

    fun getDeviceInfo(context: Context): String? {
        return getPreferences(context).getString("device_info", "")
    }

    fun markUserAction(context: Context) {
        // Stores the wall-clock time in epoch milliseconds at the moment of the call, overwriting
        // the previous value.
        getPreferences(context).edit().putLong("last_user_action", System.currentTimeMillis()).apply()
    }

    fun setLastLoginTime(context: Context, lastTime: String) {
        getPreferences(context).edit().putString("last_login_time", lastTime).apply()
    }

    fun setLastLanguage(context: Context, language: String) {
        getPreferences(context).edit().putString("last_language", language).apply()
    }

    fun getLastLanguage(context: Context): String? {
        return getPreferences(context).getString("last_language", "")
    }

    fun setFacebookButton(context: Context, fb: Boolean) {
        // This key string must match the one read in the getter below exactly, spelling included,
        // or the two stop sharing a value.
        getPreferences(context).edit().putBoolean("fackbook_button", fb).apply()
    }

    fun getFacebookButton(context: Context): Boolean? {
        // Declared nullable, but getBoolean always yields a value, so callers get true or false,
        // false when unset.
        return getPreferences(context).getBoolean("fackbook_button", false)
    }

    fun isSwitchTip(context: Context): Boolean {
        // Defaults to true, so the tip counts as enabled until setSwitchTip(false) is stored.
        return getPreferences(context).getBoolean("switch_tip", true)
    }

    fun setSwitchTip(context: Context, show: Boolean) {
        getPreferences(context).edit().putBoolean("switch_tip", show).apply()
    }

    fun getDownloadEsimFailNum(context: Context): Int {
        // Returns 0 when nothing has been stored; this object offers no setter for this key.
        return getPreferences(context).getInt("key_download_esim_fail_num", 0)
    }

    fun setH5Token(context: Context, result: String) {
        getPreferences(context).edit().putString("h5_token", result).apply()
    }

    fun getH5Token(context: Context): String {
        return getPreferences(context).getString("h5_token", "") ?: ""
    }

    fun setLoginPasswordDefault(context: Context, result: String) {
        getPreferences(context).edit().putString("login_password_default", result).apply()
    }

    fun setLoginPasswordEnter(context: Context, result: Boolean) {
        getPreferences(context).edit().putBoolean("login_password_enter", result).apply()
    }

    fun isLoginPasswordEnter(context: Context): Boolean {
        return getPreferences(context).getBoolean("login_password_enter", false)
    }

    fun markLoginSuccessWithPermission(context: Context) {
        getPreferences(context).edit().putBoolean("login_success_with_permission", true).apply()
    }

    fun isLoginSuccessWithPermission(context: Context): Boolean {
        return getPreferences(context).getBoolean("login_success_with_permission", false)
    }

    fun setRemoteAiServiceShow(context: Context, show: Boolean) {
        getPreferences(context).edit().putBoolean("key_remote_ai_service_show", show).apply()
    }

    fun setOtherClientCanActivate(context: Context, can: Boolean) {
        getPreferences(context).edit().putBoolean("other_client_can_activate", can).apply()
    }

    fun setRemoteDataDetailTip(context: Context, show: Boolean) {
        getPreferences(context).edit().putBoolean("key_remote_data_detail_tip", show).apply()
    }

    fun isRemoteDataDetailTip(context: Context): Boolean {
        return getPreferences(context).getBoolean("key_remote_data_detail_tip", false)
    }

    fun setHomeBannerShow(context: Context, show: Boolean) {
        getPreferences(context).edit().putBoolean("home_banner_show", show).apply()
    }

    fun setHomeH5Address(context: Context, result: String) {
        getPreferences(context).edit().putString("home_h5_address", result).apply()
    }

    fun setCryptoPayWalletScheme(context: Context, schemes: String) {
        getPreferences(context).edit().putString("key_crypto_pay_wallet_scheme", schemes).apply()
    }

    fun getCryptoPayWalletScheme(context: Context): String {
        // Returns the whole stored string as saved by setCryptoPayWalletScheme, or "" when unset.
        return getPreferences(context).getString("key_crypto_pay_wallet_scheme", "") ?: ""
    }
}
