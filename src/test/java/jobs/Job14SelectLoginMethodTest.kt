/*
 * Checks each entry of SelectLoginMethodActivity by tapping it and reading the Intent it starts
 * from the application's shadow. The first test sees email open LoginWebActivity and sign up open
 * EnterEmailActivity in register mode. It then answers the Google sign-in screen with an account
 * built from DEMO_EMAIL. The second test answers the Facebook screen with a token result built
 * from the request the app sent. In both tests the activity finishing, with the login type and
 * account stored, shows that the server sign-in went through.
 */
package jobs

import android.accounts.Account
import android.app.Activity
import android.content.Intent
import android.view.View
import app.cache.AppCache
import app.dialogs.AppPreferences
import com.facebook.AccessToken
import com.facebook.FacebookActivity
import com.facebook.FacebookSdk
import com.facebook.login.LoginClient
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.jetfi.wifiesim.R
import com.torleren.ferrari.ui.account.EnterEmailActivity
import com.torleren.ferrari.ui.account.LoginWebActivity
import com.torleren.ferrari.ui.account.SelectLoginMethodActivity
import okhttp3.OkHttpClient
import okhttp3.OkUrlFactory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URL
import start.DEMO_EMAIL
import start.device
import start.idleUntil

/** Job 14: SelectLoginMethodActivity (nothing opens it; started as its own): email → the portal, sign up → EnterEmail,
 *  Google → the SDK's sign-in screen, whose result (an SDK account built here) signs the user in on the server;
 *  Facebook → the SDK's login screen, whose token (the stand-in Graph API's user) gives the email that signs in. */
@RunWith(RobolectricTestRunner::class)
class Job14SelectLoginMethodTest {
    @Test fun emailAndSignUpOpenTheirScreensAndGoogleSignsIn() {
        device()
        val app = RuntimeEnvironment.getApplication()
        val select = Robolectric.buildActivity(SelectLoginMethodActivity::class.java).setup().get()
        // tap takes the next started Intent off the shadow's queue, so each call sees only the
        // activity its own click opened.
        fun tap(id: Int): Intent { select.findViewById<View>(id).performClick(); return shadowOf(app).nextStartedActivity }
        assertEquals(LoginWebActivity::class.java.name, tap(R.id.bt_log_in).component!!.className)
        val signUp = tap(R.id.bt_sign_up)
        assertEquals(EnterEmailActivity::class.java.name, signUp.component!!.className)
        // The from_type extra carries the register entry's value; the -1 default shows only when
        // the extra is absent.
        assertEquals(EnterEmailActivity.EmailEntryType.TYPE_REGISTER.value, signUp.getIntExtra("from_type", -1))

        val google = tap(R.id.btn_google_login)
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", google.component!!.className)
        val account = GoogleSignInAccount.fromAccount(Account(DEMO_EMAIL, "com.google"))
        // The result Intent uses the extra keys the sign-in SDK reads its result from, so the
        // activity treats it as a successful sign-in for that account.
        shadowOf(select).receiveResult(google, Activity.RESULT_OK,
            Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS))
        idleUntil { select.isFinishing }
        assertEquals("GOOGLE_LOGIN", AppPreferences.getLoginType(app))
        assertEquals(DEMO_EMAIL, AppCache.getAccount(app))
    }

    @Test fun facebookSignsInWithTheEmailTheGraphApiGives() {
        device()
        // The SDK's Graph requests go through URL connections: here Android's kind (OkHttp), not the JDK's.
        URL.setURLStreamHandlerFactory(OkUrlFactory(OkHttpClient()))
        val app = RuntimeEnvironment.getApplication()
        val select = Robolectric.buildActivity(SelectLoginMethodActivity::class.java).setup().get()
        select.findViewById<View>(R.id.btnFB_Login).performClick()
        val login = shadowOf(app).nextStartedActivity
        assertEquals(FacebookActivity::class.java.name, login.component!!.className)
        // The Request is taken from the started Intent, so the result answers the login the app
        // itself began.
        val request = login.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<LoginClient.Request>("request")!!
        // The token grants the email and public_profile permissions; its remaining constructor
        // arguments are left null.
        val token = AccessToken("EAAdemoFacebookToken", FacebookSdk.getApplicationId(), "100000000000001",
            listOf("email", "public_profile"), null, null, null, null, null, null)
        shadowOf(select).receiveResult(login, Activity.RESULT_OK,
            Intent().putExtra("com.facebook.LoginFragment:Result", LoginClient.Result.createTokenResult(request, token)))
        idleUntil { select.isFinishing }
        assertEquals("FACEBOOK_LOGIN", AppPreferences.getLoginType(app))
        // The stored account is DEMO_EMAIL, the email looked up for this token, although no email
        // was typed anywhere.
        assertEquals(DEMO_EMAIL, AppCache.getAccount(app))
    }
}
