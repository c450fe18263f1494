/*
 * Sends a profile update for the cached user in which only the nickname or the locale changes, and
 * reports the outcome through a callback on the main thread. updateUserInfo copies the other
 * fields from AppCache, shows a loading dialog and subscribes to the session store's request. A
 * response goes to onUpdateResponse, which dismisses the dialog on success, and an error goes to
 * UpdateErrorObserver, which always dismisses it. pendingRequest holds the latest subscription so
 * that cancelUpdate can dispose of it. isConsumer reads the cached user type.
 */
package app.auth

import android.content.Context
import android.text.TextUtils
import androidx.appcompat.app.AlertDialog
import app.cache.AppCache
import app.config.AppComponents
import app.dialogs.EsimDialogs
import app.dialogs.PaymentHelper
import app.error.ActivityErrorHandler
import com.jetfi.wifiesim.R
import com.torleren.ferrari.net.service.model.request.UpdateUserInfoRequest
import com.torleren.ferrari.net.service.model.response.BasicResponse
import com.torleren.ferrari.ui.basic.BaseActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

object UserInfoUpdater {

    /**
     * Each updateUserInfo call overwrites this, so cancelUpdate reaches only the most recent
     * request.
     */
    private var pendingRequest: Disposable? = null

    fun cancelUpdate() {
        // After disposal, neither onUpdateResponse nor UpdateErrorObserver runs for that request.
        pendingRequest?.dispose()
    }

    fun updateUserInfo(nickName: String?, locale: String?, activity: BaseActivity, callback: (success: Boolean) -> Unit) {
        val dialog = EsimDialogs.createLoadingDialog(activity, "")

        val store = AppComponents.getInstance(activity).sessionStore

        val user = AppCache.getUserInfo(activity)
        val enterpriseName = user?.enterpriseName
        val email = user?.email
        // A null argument keeps the cached value, so passing only a nickname leaves the stored
        // locale as it is; if no user is cached, every other field is sent as null.
        val newNickName = nickName ?: user?.nickName
        val newLocale = locale ?: user?.locale
        val continent = user?.continent
        val address = user?.address
        val balance = user?.balance
        // balanceFormatter falls back to "" instead of null, unlike the other copied fields.
        val balanceFormatter = user?.balanceFormatter ?: ""
        val userType = user?.userType

        // The request runs on the IO scheduler and results arrive on the main thread, where the
        // dialog and toast can be touched.
        pendingRequest = store.updateUserInfo(
            UpdateUserInfoRequest(
                email,
                newNickName,
                newLocale,
                continent,
                address,
                balance,
                balanceFormatter,
                enterpriseName,
                userType
            )
        )
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onUpdateResponse(nickName, activity, callback, dialog, it) },
                UpdateErrorObserver(activity, dialog, callback))
    }

    private fun onUpdateResponse(nickName: String?, activity: BaseActivity, callback: (success: Boolean) -> Unit, dialog: AlertDialog, response: BasicResponse) {
        if (response.success) {
            // A null or empty nickName means this was a locale update, so the country-change
            // message is shown; otherwise the nickname message is shown.
            PaymentHelper.showToast(if (TextUtils.isEmpty(nickName)) activity.getString(R.string.my_setting_detail_change_country_success) else activity.getString(R.string.my_setting_detail_change_nickname_success), activity)
            callback(true)
            dialog.dismiss()
        }
    }

    /**
     * The base handler processes the error first; then the dialog is dismissed and the callback
     * receives false.
     */
    class UpdateErrorObserver(activity: BaseActivity, private val dialog: AlertDialog, private val callback: (success: Boolean) -> Unit) : ActivityErrorHandler(activity) {
        override fun accept(t: Throwable) {
            super.accept(t)
            dialog.dismiss()
            callback(false)
        }
    }

    /**
     * 判断当前账户是不是 CONSUMER（非 ENTERPRISE 账户也视为 CONSUMER）
     */
    fun isConsumer(context: Context?): Boolean {
        if (context == null) {
            // Without a context the cache cannot be read, so the result is false.
            return false
        }
        val user = AppCache.getUserInfo(context)
        val userType = user?.userType
        if (userType == "CONSUMER") {
            return true
        }
        // Any type other than "ENTERPRISE" counts as a consumer, including null when no user is
        // cached.
        return userType != "ENTERPRISE"
    }
}
