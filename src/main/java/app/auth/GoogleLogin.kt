/*
 * Runs Google sign-in and passes the account's email, id and ID token to LoginUtil. initClient
 * must be called before startSignIn, or the sign-in intent is null. startSignIn launches the
 * sign-in screen with request code 10000. The host activity must forward its result to
 * onActivityResult, which reacts only to that same code. A successful result with an email leads
 * to an OAuth login tagged GOOGLE_LOGIN.
 */
package app.auth

import android.content.Intent

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.jetfi.wifiesim.R
import com.torleren.ferrari.ui.basic.BaseActivity

import app.dialogs.LoginUtil

object GoogleLogin {
    private var googleClient: GoogleSignInClient? = null

    fun initClient(activity: BaseActivity) {
        val gso =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(activity.getString(R.string.server_client_id))
                .requestEmail()
                .build()
        googleClient =
            GoogleSignIn.getClient(activity, gso)
    }

    fun startSignIn(activity: BaseActivity) {
        val signInIntent: Intent? = googleClient?.signInIntent
        // 10000 is the request code of the sign-in activity
        activity.startActivityForResult(signInIntent, 10000)
    }

    fun onActivityResult(data: Intent?, requestCode: Int, activity: BaseActivity) {
        // Must match the request code used in startSignIn; results with other codes are ignored
        // here.
        if (10000 == requestCode) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task, activity)
        }
    }

    fun signOut() {
        // Does nothing if initClient has not been called.
        googleClient?.signOut()
    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>, activity: BaseActivity) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled; the empty catch
            // below then drops the result.
            val account = completedTask.getResult(ApiException::class.java)
            val email = account?.email
            val id = account?.id
            val token = account?.idToken

            // Without an email the OAuth login cannot run, so the result is dropped.
            if (email == null) {
                return
            }

            LoginUtil.loginOauthWithEmail(email, null, id,
                token, "GOOGLE_LOGIN", activity, 0, GoogleCallback)
        } catch (e: ApiException) {
        }
    }

    /**
     * A callback with an empty body, passed to LoginUtil for the Google path.
     */
    object GoogleCallback : (String) -> Unit {
        override fun invoke(token: String) {}
    }
}
