/*
 * Runs the login flows and the bookkeeping after login against the session store, using RxJava. It
 * also keeps a server-side device record in step with the current account, app version and Android
 * release. The email logins show a loading dialog and chain the login into a user-info request.
 * The OAuth variants first resolve an email from the OAuth response and then call an email login.
 * The request handles live in object-level fields shared by every caller, and disposeRequests
 * cancels some of them.
 */
package app.dialogs

import io.reactivex.disposables.Disposable
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.cache.AppCache
import card.list.CardListFragment
import com.facebook.login.LoginManager
import com.jetfi.wifiesim.R
import com.torleren.ferrari.App
import com.torleren.ferrari.net.service.model.request.LoginOauthRequest
import com.torleren.ferrari.net.service.model.request.LoginRequest
import com.torleren.ferrari.net.service.model.request.PushDeviceInfoRequest
import com.torleren.ferrari.net.service.model.request.UserInfoRequest
import com.torleren.ferrari.net.service.model.response.BasicResponse
import com.torleren.ferrari.net.service.model.response.LoginResponse
import com.torleren.ferrari.net.service.model.response.UserInfoResponse
import com.torleren.ferrari.ui.account.ForgetEnterActivity
import com.torleren.ferrari.ui.account.SelectLoginMethodActivity
import com.torleren.ferrari.ui.basic.BaseActivity
import com.torleren.ferrari.ui.main.MainActivity
import app.auth.ActivityTracker
import app.auth.AppInfo
import app.auth.GoogleLogin
import app.auth.SystemInfoUtil
import app.config.AppComponents
import app.errors.ApiException
import app.errors.ErrorCode
import esim.EsimSupport
import broadcast.BroadcastAction
import app.error.ActivityErrorHandler
import logging.AppLogger
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object LoginUtil {

    /**
     * Each field holds only the latest subscription of its kind. Starting another request of that
     * kind overwrites the field without disposing the earlier one.
     */
    private var loginDisposable: Disposable? = null
    private var cancelDisposable: Disposable? = null
    private var deviceInfoDisposable: Disposable? = null
    private var userInfoDisposable: Disposable? = null

    /**
     * Reads the model, Android release and app version first, then asks EsimSupport for the EID
     * asynchronously. The upload runs inside that callback, using the supported flag and token it
     * reports.
     */
    private fun pushDeviceInfoAsync(account: String, activity: BaseActivity) {
        val model = AppInfo.deviceModel
        val androidVersion = AppInfo.androidRelease
        val versionName = AppInfo.getAppVersionName(activity)
        val deviceSupport = EsimSupport.getInstance(activity)
        deviceSupport.getEid { supported, token ->
            sendDeviceInfo(account, model, androidVersion, versionName, activity, supported, token)
        }
    }

    /**
     * Uploads only when an account is cached. It uploads if the saved comma-separated record is
     * missing or empty. It also uploads when the account, app version or Android release in the
     * record differs from the current values.
     */
    fun checkAndUploadDeviceInfo(context: BaseActivity) {
        AppLogger.debug("LoginUtil", "--checkAndUploadDeviceInfo--")
        val account = AppCache.getAccount(context)
        if (account == null || account.isEmpty()) {
            AppLogger.debug("LoginUtil", "has not login")
            return
        }
        val deviceInfo = AppPreferences.getDeviceInfo(context)
        if (deviceInfo == null || deviceInfo.isEmpty()) {
            pushDeviceInfoAsync(account, context)
            return
        }
        // Fields are read by position, with the account at 0, the app version at 4 and the Android
        // release at 5. A record split into fewer than six parts makes infos[5] throw
        // IndexOutOfBoundsException.
        val infos = deviceInfo.split(",")
        val savedAccount = infos[0]
        val savedAppVersion = infos[4]
        val androidVersion = infos[5]
        val curAppVersion = AppInfo.getAppVersionName(context)
        val curAndroidVersion = AppInfo.androidRelease
        // For example, if the account and app version match but the Android release changed from
        // 13 to 14, the condition fails and the info is pushed again.
        if (!(account == savedAccount && savedAppVersion == curAppVersion && androidVersion == curAndroidVersion)) {
            pushDeviceInfoAsync(account, context)
        }
    }

    private fun sendDeviceInfo(
        account: String,
        model: String,
        androidVersion: String,
        versionName: String,
        activity: BaseActivity,
        supported: Int,
        token: String?
    ) {
        // The Android ID fills two positions of the request. The token falls back to an empty
        // string when EsimSupport reports none. The support status is computed again here through
        // getDeviceSupportStatus.
        val req = PushDeviceInfoRequest(
            account,
            SystemInfoUtil.getAndroidId(),
            model,
            androidVersion,
            versionName,
            token ?: "",
            SystemInfoUtil.getAndroidId(),
            getDeviceSupportStatus(activity)
        )
        try {
            (activity as CardListFragment).onRefresh()
        } catch (e: Exception) {
            // the cast fails for every other screen
        }
        // subscribeOn runs the network call on the io scheduler, and observeOn delivers the result
        // on the main thread, where preferences are written. Errors go to an ActivityErrorHandler
        // bound to this activity.
        deviceInfoDisposable = AppComponents.getInstance(activity).sessionStore
            .pushDeviceInfo(req)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ resp ->
                onDeviceInfoUploaded(activity, account, model, versionName, androidVersion, token, resp)
            }, ActivityErrorHandler(activity))
    }

    private fun onDeviceInfoUploaded(
        activity: BaseActivity,
        account: String,
        model: String,
        versionName: String,
        androidVersion: String,
        token: String?,
        resp: BasicResponse
    ) {
        // The record is saved only when the response reports success. After a failed upload, the
        // old or missing record stays in place, so the next checkAndUploadDeviceInfo call pushes
        // again.
        if (resp.success) {
            AppPreferences.saveDeviceInfo(
                activity, account, SystemInfoUtil.getAndroidId(),
                model, "ANDROID", versionName, androidVersion, token ?: "")
        }
    }

    /**
     * Signs out of Facebook and Google and then clears cached login data. Account, orders, cards,
     * token and password are set to null, while the email, H5 email and H5 token values are set to
     * empty strings.
     */
    fun clearLoginData(context: Context) {
        LoginManager.getInstance().logOut()
        GoogleLogin.signOut()
        AppCache.saveAccount(context, null)
        AppCache.saveOrders(context, null)
        AppCache.saveCards(context, null)
        AppCache.saveToken(context, null)
        AppPreferences.setUserPsw(context, null)
        AppPreferences.setEmailLogin(context, "")
        AppPreferences.setEmailLoginH5(context, "")
        AppPreferences.setH5Token(context, "")
    }

    /**
     * Cancels the login, cancel and user-info subscriptions. The device-info upload is not
     * disposed here.
     */
    fun disposeRequests() {
        loginDisposable?.dispose()
        cancelDisposable?.dispose()
        userInfoDisposable?.dispose()
    }

    /**
     * Returns "SUPPORT" when EsimSupport reports eSIM support and "NONSUPPORT" otherwise. This
     * string is sent in the device-info request.
     */
    fun getDeviceSupportStatus(context: Context): String {
        var status = "NONSUPPORT"
        val deviceSupport = EsimSupport.getInstance(context)
        if (deviceSupport.isEsimSupported()) {
            status = "SUPPORT"
        }
        return status
    }

    /**
     * Needs a cached user with an email; without one it returns before building any request. It
     * uses the application context, so it can run without an activity, and errors go to a handler
     * built with null.
     */
    fun fetchUserInfo() {
        val repo = AppComponents.getInstance(App.getAppContext()).sessionStore
        val userData = AppCache.getUserInfo(App.getAppContext())
        val email: String? = if (userData != null) userData.email else null
        if (email == null) {
            return
        }
        val req = UserInfoRequest(email)
        userInfoDisposable = repo.getUserInfo(req)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ resp -> onUserInfoFetched(resp) }, ActivityErrorHandler(null))
    }

    /**
     * Disposes its own subscription once a result arrives.
     */
    private fun onUserInfoFetched(resp: UserInfoResponse) {
        userInfoDisposable?.dispose()
    }

    /**
     * Stores the login time as a millisecond string and sends a local LOGIN broadcast. The page
     * extra is added only when page is zero or more, so a negative page sends the broadcast
     * without it. The calling activity is finished unless it is MainActivity.
     */
    fun onSignInSuccess(page: Int, context: BaseActivity) {
        AppLogger.info("LoginUtil", "onSignInSuccess")
        AppPreferences.setLastLoginTime(context, System.currentTimeMillis().toString())
        AppPreferences.markLoginSuccessWithPermission(context)
        val intent = Intent(BroadcastAction.LOGIN.name)
        if (page >= 0) {
            intent.putExtra("page", page)
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        if (context is MainActivity) {
            return
        }
        context.finish()
    }

    /**
     * Shows a loading dialog and logs in, then chains a user-info request on the io scheduler. The
     * subscriber therefore receives the user-info response, not the login response.
     */
    fun loginWithEmail(
        emailH5: String,
        emailApp: String,
        password: String?,
        fbUserId: String?,
        idToken: String?,
        loginType: String,
        context: BaseActivity,
        page: Int,
        errorCallback: (String) -> Unit
    ) {
        val loadingDlg = EsimDialogs.createLoadingDialog(context, "")
        val repo = AppComponents.getInstance(context).sessionStore
        val req = LoginRequest(emailH5, emailApp, password, loginType)
        req.fbUserId = fbUserId
        req.idToken = idToken
        req.deviceToken = SystemInfoUtil.getAndroidId()
        // The email for the user-info request is read from preferences when flatMap runs, which is
        // after login returns. loginOauthWithEmail and the OAuth handlers store that email before
        // calling here.
        loginDisposable = repo.login(req).observeOn(Schedulers.io())
            .flatMap { repo.getUserInfo(UserInfoRequest(AppPreferences.getEmailLogin(context))) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ loginResp ->
                onLoginSuccess(loginType, context, password, loadingDlg, page, loginResp)
            }, object : ActivityErrorHandler(context) {
                // The base handler runs first. errorCallback fires only for an ApiException whose
                // code contains the 1002 code, and the dialog is dismissed on every error.
                override fun accept(throwable: Throwable) {
                    super.accept(throwable)
                    if (throwable is ApiException) {
                        if (throwable.code?.contains(ErrorCode.RT_NOBEL_ERROR_1002.code, false) == true) {
                            errorCallback(throwable.code!!)
                        }
                    }
                    EsimDialogs.dismissDialog(loadingDlg)
                }
            })
    }

    /**
     * The password is stored only for ACCOUNT_LOGIN, and the login type only when the response
     * reports success. The sign-in broadcast, the device-info check, the toast and
     * finishActivitiesOf for the login-method and forget-enter screens run whether or not success
     * is set.
     */
    private fun onLoginSuccess(loginType: String, activity: BaseActivity,
        password: String?, loadingDlg: AlertDialog, page: Int, loginResp: BasicResponse) {
        if (loginResp.success) {
            if (loginType == "ACCOUNT_LOGIN") {
                AppPreferences.setUserPsw(activity, password ?: "")
            }
            AppPreferences.setLoginType(activity, loginType)
        }
        EsimDialogs.dismissDialog(loadingDlg)
        onSignInSuccess(page, activity)
        checkAndUploadDeviceInfo(activity)
        Toast.makeText(activity, R.string.login_success, Toast.LENGTH_SHORT).show()
        ActivityTracker.finishActivitiesOf(SelectLoginMethodActivity::class.java)
        ActivityTracker.finishActivitiesOf(ForgetEnterActivity::class.java)
    }

    /**
     * Uses the same login and user-info chain as loginWithEmail but stores nothing and reports
     * through callback. The callback gets "SUCCESS" on success, or the response message on
     * failure, with an empty string if the message is null. On an ApiException it gets the error
     * code, empty if null.
     */
    fun loginWithEmailCallback(
        emailH5: String,
        emailApp: String,
        password: String?,
        fbUserId: String?,
        idToken: String?,
        loginType: String,
        context: BaseActivity,
        page: Int,
        callback: (String) -> Unit
    ) {
        val loadingDlg = EsimDialogs.createLoadingDialog(context, "")
        val repo = AppComponents.getInstance(context).sessionStore
        val req = LoginRequest(emailH5, emailApp, password, loginType)
        req.fbUserId = fbUserId
        req.idToken = idToken
        req.deviceToken = SystemInfoUtil.getAndroidId()
        loginDisposable = repo.login(req).observeOn(Schedulers.io())
            .flatMap { repo.getUserInfo(UserInfoRequest(AppPreferences.getEmailLogin(context))) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ loginResp ->
                EsimDialogs.dismissDialog(loadingDlg)
                if (loginResp.success) {
                    callback("SUCCESS")
                } else {
                    callback(loginResp.msg ?: "")
                }
            }, object : ActivityErrorHandler(context) {
                override fun accept(throwable: Throwable) {
                    super.accept(throwable)
                    if (throwable is ApiException) {
                        callback(throwable.code ?: "")
                    }
                    EsimDialogs.dismissDialog(loadingDlg)
                }
            })
    }

    /**
     * Sends an OAuth login with the given type. The response goes to onOauthLoginCallbackResponse,
     * which continues with loginWithEmailCallback. The error handler is built with false as its
     * second argument, and callback receives the code of any ApiException.
     */
    fun loginWithOauth(emailH5: String, emailApp: String, password: String?, oauthType: Int,
        fbUserId: String?, idToken: String?, loginType: String, context: BaseActivity,
        page: Int, callback: (String) -> Unit
    ) {
        val loadingDlg = EsimDialogs.createLoadingDialog(context, "")
        val repo = AppComponents.getInstance(context).sessionStore
        val req = LoginOauthRequest(emailH5, emailApp, oauthType)
        // Two observeOn calls follow each other here, so the later main-thread one decides where
        // results are delivered.
        loginDisposable = repo.loginWithOauth(req).observeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                onOauthLoginCallbackResponse(
                    loadingDlg, callback, context, emailApp, emailH5,
                    password, fbUserId, idToken, loginType, page, response
                )
            }, object : ActivityErrorHandler(context, false) {
                override fun accept(throwable: Throwable) {
                    super.accept(throwable)
                    if (throwable is ApiException) {
                        callback(throwable.code ?: "")
                    }
                    EsimDialogs.dismissDialog(loadingDlg)
                }
            })
    }

    /**
     * Stores emailApp as the login email before any request, so the later user-info step in
     * loginWithEmail reads it. It then sends an OAuth request with type 0, using emailApp for both
     * emails.
     */
    fun loginOauthWithEmail(emailApp: String, password: String?, fbUserId: String?, idToken: String?,
        loginType: String, context: BaseActivity, page: Int, errorCallback: (String) -> Unit
    ) {
        val loadingDlg = EsimDialogs.createLoadingDialog(context, "")
        EsimDialogs.dismissDialog(loadingDlg)
        AppPreferences.setEmailLogin(context, emailApp)
        val repo = AppComponents.getInstance(context).sessionStore
        val req = LoginOauthRequest(emailApp, emailApp, 0)
        loginDisposable = repo.loginWithOauth(req).observeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                onOauthLoginResponse(
                    errorCallback, context, emailApp, password, fbUserId,
                    idToken, loginType, page, response
                )
            }, object : ActivityErrorHandler(context) {
                // Like loginWithEmail, only ApiException codes that contain the 1002 code reach
                // errorCallback.
                override fun accept(throwable: Throwable) {
                    super.accept(throwable)
                    if (throwable is ApiException) {
                        if (throwable.code?.contains(ErrorCode.RT_NOBEL_ERROR_1002.code, false) == true) {
                            errorCallback(throwable.code!!)
                        }
                    }
                    EsimDialogs.dismissDialog(loadingDlg)
                }
            })
    }

    /**
     * A missing or empty email in the response is reported as the 1002 code. Otherwise the
     * returned email becomes the app-side email of the follow-up login, and the email passed in
     * stays in the H5 position.
     */
    private fun onOauthLoginResponse(errorCallback: (String) -> Unit, activity: BaseActivity,
                                     email: String, password: String?, fbUserId: String?,
                                     idToken: String?, loginType: String, page: Int, response: LoginResponse) {
        val h5Email = response.obj?.email
        if (h5Email == null || h5Email.length == 0) {
            errorCallback(ErrorCode.RT_NOBEL_ERROR_1002.code)
        } else {
            AppPreferences.setEmailLogin(activity, email)
            loginWithEmail(email, h5Email, password, fbUserId, idToken, loginType, activity, page, errorCallback)
        }
    }

    /**
     * Dismisses this step's dialog first, because loginWithEmailCallback opens a new one. A
     * missing or empty response email gives callback the 1002 code. Otherwise the response email
     * goes in as emailApp and the original emailH5 is kept.
     */
    private fun onOauthLoginCallbackResponse(
        loadingDlg: AlertDialog, callback: (String) -> Unit, activity: BaseActivity,
        emailApp: String, emailH5: String, password: String?, fbUserId: String?,
        idToken: String?, loginType: String, page: Int, response: LoginResponse
    ) {        EsimDialogs.dismissDialog(loadingDlg)
        val h5Email = response.obj?.email
        if (h5Email == null || h5Email.length == 0) {
            callback(ErrorCode.RT_NOBEL_ERROR_1002.code)
        } else {
            AppPreferences.setEmailLogin(activity, emailApp)
            loginWithEmailCallback(emailH5, h5Email, password, fbUserId, idToken, loginType, activity, page, callback)
        }
    }
}
