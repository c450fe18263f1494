package jobs

import android.webkit.WebView
import androidx.viewpager.widget.ViewPager
import app.cache.AppCache
import app.dialogs.LoginUtil
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.jetfi.wifiesim.R
import com.torleren.ferrari.ui.account.LoginWebActivity
import com.torleren.ferrari.ui.main.MainActivity
import login.web.WebJsBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import start.device
import start.idleUntil
import start.newCustomer
import start.startNext
import java.io.File

/** Job 12: signed out, the eSIMs tab opens the portal (LoginWebActivity); the page's bridge calls sign the user in and return to the tab. */
@RunWith(RobolectricTestRunner::class)
class Job12PortalLoginTest {
    @Test fun thePortalSignsInThroughTheBridgeAndTheEsimsTabOpens() {
        device()
        val app = RuntimeEnvironment.getApplication()
        val email = "portal${System.nanoTime()}@example.com"
        newCustomer(email, credit = false)
        val portalToken = AppCache.getToken(app)!! // the token the portal's own sign-in got from the server
        LoginUtil.clearLoginData(app)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_card
        val portal = startNext(main)
        assertEquals(LoginWebActivity::class.java, portal.get().javaClass)
        val web = portal.get().findViewById<WebView>(R.id.webView)
        val page = shadowOf(web).getJavascriptInterface("JsInterface") as WebJsBridge

        // What the portal page calls once its user has signed in there.
        page.saveToken(portalToken)
        page.saveEmail(email, email, 0)
        idleUntil { shadowOf(web).lastEvaluatedJavascript == "javascript:saveEmailSuccess()" }
        assertTrue(page.saveEmailSuccess())

        assertTrue(portal.get().isFinishing)
        assertEquals(portal.get().getString(R.string.login_success), ShadowToast.getTextOfLatestToast())
        assertEquals(email, AppCache.getAccount(app))
        idleUntil { main.get().findViewById<ViewPager>(R.id.viewPager).currentItem == 1 }
        // The device info went up for the signed-in account.
        idleUntil { File("stubs/server/server.log").readLines().any { it.contains("DEVICE a1b2c3d4e5f60718") && it.contains(email) } }
    }
}
