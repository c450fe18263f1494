/*
 * Checks that the Facebook SDK is initialised before any test code runs, so LoginManager's logout
 * clears the current access token.
 */
package app.auth

import com.facebook.AccessToken
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class FacebookLogoutTest {
    /** The logout paths (LoginUtil, AboutUs, Settings, ForgetEnter) reach LoginManager without FacebookLogin.init. */
    @Test fun appInitialisesTheSdkSoLogoutClearsTheToken() {
        assertTrue(FacebookSdk.isInitialized())
        // The token expires an hour from now, so it is still current when logout runs.
        AccessToken.setCurrentAccessToken(AccessToken("token", FacebookSdk.getApplicationId(), "user", null, null, null,
            null, Date(System.currentTimeMillis() + 3_600_000), null, null))
        LoginManager.getInstance().logOut()
        // Runs the work the logout posted to the main looper before the token is read.
        ShadowLooper.idleMainLooper()
        assertNull(AccessToken.getCurrentAccessToken())
    }
}
