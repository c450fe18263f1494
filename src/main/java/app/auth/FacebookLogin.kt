/*
 * Drives Facebook login and hands the signed-in user's email, id and token to LoginUtil. init must
 * run first: it creates the shared callback manager that registerLoginCallback attaches to and
 * that onActivityResult forwards results into. After login opens the Facebook flow, the host
 * activity has to pass its activity result to onActivityResult. The manager then calls
 * LoginCallback.onSuccess, which runs a Graph "me" request and, on an HTTP 200 reply, calls the
 * OAuth login with FACEBOOK_LOGIN.
 */
package app.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.torleren.ferrari.ui.basic.BaseActivity

import app.dialogs.LoginUtil

object FacebookLogin {

    /**
     * Stays null until init runs, so onActivityResult does nothing before then.
     */
    private var callbackManager: CallbackManager? = null

    class LoginCallback internal constructor(
        private val activity: Activity
    ) : FacebookCallback<LoginResult> {

        override fun onSuccess(result: LoginResult) {
            fetchUserInfo(result.accessToken, activity)
        }

        /**
         * Cancellation and errors are ignored, so the user stays where they are.
         */
        override fun onCancel() {}

        override fun onError(error: FacebookException) {}
    }

    /**
     * A callback with an empty body, passed to LoginUtil for the Facebook path.
     */
    object FacebookOauthCallback : (String) -> Unit {
        override fun invoke(token: String) {}
    }

    fun init(context: Context) {
        FacebookSdk.sdkInitialize(context.applicationContext)
        callbackManager = CallbackManager.Factory.create()
    }

    fun registerLoginCallback(activity: Activity) {
        LoginManager.getInstance().registerCallback(callbackManager, LoginCallback(activity))
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        callbackManager?.onActivityResult(requestCode, resultCode, data)
    }

    fun login(activity: Activity) {
        // Asks for the email and public_profile permissions, so the Graph request below can read
        // the email field.
        LoginManager.getInstance().logInWithReadPermissions(activity, listOf("email", "public_profile"))
    }

    fun fetchUserInfo(accessToken: AccessToken?, activity: Activity) {
        GraphRequest.newMeRequest(accessToken
        ) { userJson, response ->
            val code = response?.connection?.responseCode
            // The reply is handled only for HTTP 200; any other code, or a missing connection,
            // makes the callback do nothing.
            if (code == 200) {
                var mFacebookEmail: String = ""
                try {
                    // Kept inside try so that failing to read the email leaves it as an empty
                    // string and login still goes ahead.
                    mFacebookEmail = userJson?.get("email").toString()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
                val mFacebookUserId = userJson?.get("id").toString()
                // The activity must be a BaseActivity or this cast throws.
                LoginUtil.loginOauthWithEmail(mFacebookEmail, null, mFacebookUserId,
                    accessToken?.token, "FACEBOOK_LOGIN", activity as BaseActivity, 0, FacebookOauthCallback)
            }
        }.apply {
            val bundle = Bundle()
            // Limits the Graph reply to these fields; the callback reads only email and id.
            bundle.putString("fields", "id, name, email")
            parameters = bundle
            // The request runs asynchronously, and the lambda above gets the reply later.
            executeAsync()
        }
    }
}
