/*
 * Stores the session after a login response: when a token is present it clears the expired-token
 * flag, saves the token and saves the account passed at construction, then emits the response
 * unchanged.
 */
package app.cache.transform

import android.content.Context
import com.torleren.ferrari.App
import com.torleren.ferrari.net.service.model.response.LoginResponse
import app.cache.AppCache
import app.dialogs.AppPreferences
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer

class LoginCacheTransformer(private var context: Context,
                            private var account: String): ObservableTransformer<LoginResponse, LoginResponse>{

    override fun apply(upstream: Observable<LoginResponse>): ObservableSource<LoginResponse> {
        return upstream
                .doOnNext { saveResponse(it) }
    }

    private fun saveResponse(response: LoginResponse) {
        // A missing obj or an empty token skips all three writes, so the expired-token flag keeps
        // its previous value.
        if (response.obj?.token.isNullOrEmpty()) {
            return
        }

        AppPreferences.setTokenExpired(App.getAppContext(), false)
        AppCache.saveToken(context, response.obj?.token)
        AppCache.saveAccount(context, account)
    }
}
