package app.cache.transform

import android.content.Context
import com.torleren.ferrari.App
import com.torleren.ferrari.net.service.model.response.LoginResponse
import app.cache.AppCache
import app.dialogs.AppPreferences
import wc.e_2
import wc.f_2
import wc.g_2

class LoginCacheTransformer(private var context: Context,
                            private var account: String): g_2<LoginResponse, LoginResponse>{

    override fun a(upstream: e_2<LoginResponse>): f_2<LoginResponse> {
        return upstream
                .r { saveResponse(it) }
    }

    private fun saveResponse(response: LoginResponse) {
        // Without a token nothing is stored: the account is not saved and the expired flag keeps
        // its previous value.
        if (response.obj?.token.isNullOrEmpty()) {
            return
        }

        // The expired flag is cleared before the new token is written.
        AppPreferences.setTokenExpired(App.getAppContext(), false)
        AppCache.saveToken(context, response.obj?.token)
        AppCache.saveAccount(context, account)
    }
}
