package app.cache.transform

import android.content.Context
import com.torleren.ferrari.net.service.model.response.UserInfoResponse
import app.cache.AppCache
import app.dialogs.AppPreferences
import wc.e_2
import wc.f_2
import wc.g_2

class UserInfoCacheTransformer(private var context: Context): g_2<UserInfoResponse, UserInfoResponse> {

    override fun a(upstream: e_2<UserInfoResponse>): f_2<UserInfoResponse> {
        return upstream
                .r { saveResponse(it) }
    }

    private fun saveResponse(response: UserInfoResponse) {
        val email = AppPreferences.getEmailLogin(context)
        val userModel = response.obj
        // The server's email is replaced by the locally stored login email; a null obj is passed
        // on to saveUserInfo as null.
        userModel?.email = email
        AppCache.saveUserInfo(context, userModel)
    }
}
