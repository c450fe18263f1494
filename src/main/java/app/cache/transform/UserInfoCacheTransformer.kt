/*
 * Saves the user from a user-info response into AppCache after replacing its email with the login
 * email held in AppPreferences, and passes the response on unchanged.
 */
package app.cache.transform

import android.content.Context
import com.torleren.ferrari.net.service.model.response.UserInfoResponse
import app.cache.AppCache
import app.dialogs.AppPreferences
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer

class UserInfoCacheTransformer(private var context: Context): ObservableTransformer<UserInfoResponse, UserInfoResponse> {

    override fun apply(upstream: Observable<UserInfoResponse>): ObservableSource<UserInfoResponse> {
        return upstream
                .doOnNext { saveResponse(it) }
    }

    private fun saveResponse(response: UserInfoResponse) {
        val email = AppPreferences.getEmailLogin(context)
        val userModel = response.obj
        // When obj is null the email assignment is skipped and null is handed to saveUserInfo.
        userModel?.email = email
        AppCache.saveUserInfo(context, userModel)
    }
}
