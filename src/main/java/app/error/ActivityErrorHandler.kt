/*
 * Turns a throwable from an RxJava stream into feedback on a BaseActivity: the two session error
 * codes trigger a single token-expiry and login redirect, and any other error is shown as a toast.
 */
package app.error

import android.text.TextUtils
import app.dialogs.AppPreferences
import app.errors.ApiException
import app.errors.ErrorCode
import io.reactivex.functions.Consumer
import app.network.NetworkException
import com.jetfi.wifiesim.R
import com.torleren.ferrari.App
import com.torleren.ferrari.ui.account.LoginWebActivity
import com.torleren.ferrari.ui.basic.BaseActivity
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException

open class ActivityErrorHandler @JvmOverloads constructor(private var activity: BaseActivity?, private var enabled: Boolean = true) : Consumer<Throwable> {

    open override fun accept(t: Throwable) {

        // Returning here when activity is null keeps the later activity!! calls from throwing.
        if (null == activity || !enabled) return

        // Session errors: mark the token as expired once and send the user to log in again
        if (t is ApiException
                && (TextUtils.equals(t.code, ErrorCode.RT_NOBEL_ERROR_1010.code)
                || TextUtils.equals(t.code, ErrorCode.RT_NOBEL_ERROR_1017.code))) {
            // The expired flag makes this run only once: if several requests fail with these
            // codes, only the first opens login and shows a toast, and the rest return silently.
            if (!AppPreferences.isTokenExpired(activity!!)) {
                AppPreferences.setTokenExpired(App.appContext, true)
                LoginWebActivity.start(activity!!, 1)
                activity?.showToast(t.errorMessage)
            }
            return
        }

        // Only ApiException supplies its own message, and every other throwable, including
        // unlisted types, falls back to net_connect_exception.
        var errorMsg: String? = null
        if (t is ApiException) {
            errorMsg = t.errorMessage
        } else if (t is ConnectException) {
            errorMsg = activity?.resources?.getString(R.string.net_connect_exception)
        } else if (t is SocketTimeoutException) {
            errorMsg = activity?.resources?.getString(R.string.net_connect_exception)
        } else if (t is SSLHandshakeException) {
            errorMsg = activity?.resources?.getString(R.string.net_connect_exception)
        } else if (t is UnknownHostException) {
            errorMsg = activity?.resources?.getString(R.string.net_connect_exception)
        } else if (t is NetworkException) {
            errorMsg = activity?.resources?.getString(R.string.net_connect_exception)
        } else {
            errorMsg = activity?.resources?.getString(R.string.net_connect_exception)
        }
        this.activity?.showToast(errorMsg)
    }
}
