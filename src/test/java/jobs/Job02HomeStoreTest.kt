package jobs

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import app.areas.HomeFragment
import app.dialogs.AppPreferences
import com.jetfi.wifiesim.R
import com.torleren.ferrari.ui.data.DataDetailsActivity
import com.torleren.ferrari.ui.main.MainActivity
import com.torleren.ferrari.ui.profile.CustomWebView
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
import start.visibleTexts

/** Job 2: MainActivity's first tab, the store page with its JS bridge; opened offline, it retries once the network is back. */
@RunWith(RobolectricTestRunner::class)
class Job02HomeStoreTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun offlineStorePageRetriesWhenOnlineAndItsBridgeOpensTheAppsScreens() {
        device()
        AppPreferences.markAgreeStatement(app)
        AppPreferences.markFirstOpen(app)
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        val mainController = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = mainController.get()
        val home = main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single().requireView()
        val web = shadowOf(home.findViewById<CustomWebView>(R.id.webView))
        assertEquals("https://esim.provider.example/?l=en", web.lastLoadedUrl)

        // Offline: the status page says so; a tap while still offline only tells.
        val status = home.findViewById<View>(R.id.status_page)
        assertEquals(listOf(app.getString(R.string.network_detected), app.getString(R.string.network_no_detail)), visibleTexts(status))
        status.performClick()
        assertEquals(app.getString(R.string.net_connect_exception), ShadowToast.getTextOfLatestToast())
        assertEquals(0, web.reloadInvocations)

        // Online again: a tap reloads, and the loaded page replaces the status page.
        connectivity.setActiveNetworkInfo(network)
        status.performClick()
        assertEquals(1, web.reloadInvocations)
        web.webViewClient.onPageFinished(home.findViewById(R.id.webView), web.lastLoadedUrl)
        assertEquals(View.GONE, status.visibility)

        // The page's bridge: it reads the app's version and opens app links and web links.
        val bridge = web.getJavascriptInterface("JsInterface") as WebJsBridge
        assertEquals("1.0.0", bridge.getAppVersion())
        bridge.startDeeplink("wifiesim://dataplan/list?areaId=61&areaName=Europe%2030")
        val plans = shadowOf(main).nextStartedActivity
        assertEquals(DataDetailsActivity::class.java.name, plans.component!!.className)
        assertEquals("Europe 30", plans.getStringExtra("areaName"))
        bridge.startDeeplink("https://esim.shop.example/help")
        val page = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals(Uri.parse("https://esim.shop.example/help"), page.data)

        // Closing the app releases the store page's WebView.
        mainController.pause().stop().destroy()
        assertTrue(web.wasDestroyCalled())
    }
}
