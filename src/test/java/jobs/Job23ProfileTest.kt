package jobs

import android.webkit.WebView
import app.cache.AppCache
import app.ui.ProfileFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.jetfi.wifiesim.R
import com.torleren.ferrari.ui.main.MainActivity
import login.web.WebJsBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import start.DEMO_EMAIL
import start.device

/** Job 23: the "Me" tab's web page, and its sign-out and account deletion through the JS bridge. */
@RunWith(RobolectricTestRunner::class)
class Job23ProfileTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun meTabShowsTheProfilePageWhoseBridgeSignsOutAndDeletesTheAccount() {
        device()
        AppCache.saveAccount(app, DEMO_EMAIL)
        val mainController = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = mainController.get()
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_profile
        assertEquals(main.getString(R.string.title_profile), main.title)
        val web = main.supportFragmentManager.fragments.first { it is ProfileFragment }.requireView().findViewById<WebView>(R.id.webView)
        assertEquals("https://app.carrier.example/me/", shadowOf(web).lastLoadedUrl)
        val page = shadowOf(web).getJavascriptInterface("JsInterface") as WebJsBridge

        // The page's "Sign out": the account goes and the app returns to the store tab.
        page.logout()
        assertEquals(main.getString(R.string.logged_out), ShadowToast.getTextOfLatestToast())
        assertNull(AppCache.getAccount(app))
        assertEquals(0, shadowOf(main).nextStartedActivity.getIntExtra("page", -1))

        // The page's "Delete account" does the same, without the toast.
        AppCache.saveAccount(app, DEMO_EMAIL)
        page.deleteAccount()
        assertNull(AppCache.getAccount(app))
        assertEquals(MainActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertEquals(1, ShadowToast.shownToastCount())

        // Closing the app releases the profile page's WebView.
        mainController.pause().stop().destroy()
        assertTrue(shadowOf(web).wasDestroyCalled())
    }
}
