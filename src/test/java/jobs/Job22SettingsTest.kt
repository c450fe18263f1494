/*
 * Drives the settings screen, About, the test toggles and a standalone web page. The nickname and
 * country test reads each change back from the server through sessionStore.getUserInfo. The
 * country picker and the code screen started from settings are run through startNext. Because
 * Robolectric does not hand results back by itself, their results are passed to settings with
 * receiveResult. Sign-out is checked through the cleared account and the MainActivity intent. The
 * offline web page is brought back by restoring the saved network and calling the registered
 * callbacks.
 */
package jobs

import android.content.Intent
import android.net.ConnectivityManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.cache.AppCache
import app.dialogs.AppPreferences
import app.config.AppComponents
import com.jetfi.wifiesim.R
import com.torleren.ferrari.net.service.model.request.UserInfoRequest
import com.torleren.ferrari.ui.account.UtilsWebActivity
import com.torleren.ferrari.ui.main.MainActivity
import com.torleren.ferrari.ui.main.UseTutorialActivity
import com.torleren.ferrari.ui.test.TestActivity
import com.torleren.ferrari.ui.profile.AboutUsActivity
import com.torleren.ferrari.ui.profile.AddressSelectActivity
import com.torleren.ferrari.ui.profile.CustomWebView
import com.torleren.ferrari.ui.profile.SettingActivityV2
import com.torleren.ferrari.ui.view.SideBar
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
import start.device
import start.findByText
import start.idleUntil
import start.newCustomer
import start.shownDialog
import start.startNext
import start.visibleTexts

/** Job 22: settings (nickname and country saved on the server, sign out), the country list's A-Z bar, About's hidden developer
 *  toggle, and the web pages (UtilsWebActivity, which nothing opens, started with its url). */
@RunWith(RobolectricTestRunner::class)
class Job22SettingsTest {
    /**
     * This one Application is used by all four tests for preferences, the account cache and system
     * services.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test fun settingsSaveNicknameAndCountryOnTheServerThenSignOut() {
        device()
        val email = "settings${System.nanoTime()}@example.com"
        newCustomer(email)
        val repo = AppComponents.getInstance(app).sessionStore
        val settings = Robolectric.buildActivity(SettingActivityV2::class.java).setup()
        val screen = settings.get()
        val name = screen.findViewById<EditText>(R.id.edit_name)
        assertEquals(email.substringBefore("@"), name.text.toString())
        assertEquals(email, screen.findViewById<TextView>(R.id.tv_email).text.toString())
        assertEquals(screen.getString(R.string.hint_continent), screen.findViewById<TextView>(R.id.tv_address).text.toString())

        // iv_modify is tapped twice around setText: the first tap begins the edit and the second
        // saves it, and only the save is expected to produce the toast.
        screen.findViewById<View>(R.id.iv_modify).performClick()
        name.setText("Traveller")
        screen.findViewById<View>(R.id.iv_modify).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.my_setting_detail_change_nickname_success) }
        assertEquals("Traveller", repo.getUserInfo(UserInfoRequest(email)).blockingFirst().obj!!.nickName)

        // The country list, A to Z: a finger on "C" in the A-Z bar brings Canada to the top; a finger on China's row picks it.
        screen.findViewById<View>(R.id.rl_address).performClick()
        val picker = startNext(settings)
        val bar = picker.get().findViewById<SideBar>(R.id.sidebar)
        val list = picker.get().findViewById<RecyclerView>(R.id.rv_address)
        // finger sends a DOWN and an UP with the same timestamp to the decor view, horizontally
        // centred on the view and at y below its top in window coordinates, so the touch takes the
        // same route as a real one.
        fun finger(view: View, y: Float) {
            val at = IntArray(2).also { view.getLocationInWindow(it) }
            val time = SystemClock.uptimeMillis()
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
                picker.get().window.decorView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, at[0] + view.width / 2f, at[1] + y, 0))
        }
        // Taking 26 equal letter slots, 2.5/26 of the bar's height is the middle of the third
        // slot, "C": for a 520 px bar that is y = 50, inside the slot from 40 to 60.
        finger(bar, bar.height * 2.5f / 26)
        // top returns the holder at the first fully visible position, or null while the list has
        // not yet laid it out.
        val top = { list.findViewHolderForAdapterPosition((list.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()) }
        idleUntil { top()?.itemView?.findViewById<TextView>(R.id.tv_address)?.text?.toString() == "Canada" }
        findByText(list, "China").let { finger(it, it.height / 2f) }
        idleUntil { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.my_setting_detail_change_country_success) }
        // The chosen country is stored on the server in the user's locale field, under its display
        // name.
        assertEquals("China", repo.getUserInfo(UserInfoRequest(email)).blockingFirst().obj!!.locale)
        picker.get().finish()
        // The picker's result code and result intent are given back to settings by hand, and only
        // after that does tv_address show the new country.
        shadowOf(screen).receiveResult(picker.get().intent, shadowOf(picker.get()).resultCode, shadowOf(picker.get()).resultIntent)
        assertEquals("China", screen.findViewById<TextView>(R.id.tv_address).text.toString())

        // Change password, not signed in by e-mail: the code screen hands its running countdown back, so a second tap sends no new code.
        screen.findViewById<View>(R.id.rl_change_psw).performClick()
        val code = startNext(settings)
        // A disabled tv_sendCode shows that the code countdown is running before the screen is
        // closed.
        idleUntil { !code.get().findViewById<View>(R.id.tv_sendCode).isEnabled }
        code.get().finish()
        shadowOf(screen).receiveResult(code.get().intent, shadowOf(code.get()).resultCode, shadowOf(code.get()).resultIntent)
        screen.findViewById<View>(R.id.rl_change_psw).performClick()
        // The second code screen is started with a count_down extra above 100, which means the
        // countdown returned by the first screen is passed on instead of starting again.
        assertTrue(shadowOf(app).nextStartedActivity.getIntExtra("count_down", 0) > 100)

        screen.findViewById<View>(R.id.tv_login_out).performClick()
        // The sign-out prompt must be an AlertDialog; a different dialog type fails here with a
        // cast error.
        val ask = shownDialog() as AlertDialog
        assertEquals(screen.getString(R.string.alert_title_signout), ask.findViewById<TextView>(android.R.id.message)!!.text.toString())
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.logged_out) }
        assertNull(AppCache.getAccount(app))
        val home = shadowOf(screen).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        // The home intent carries page 0; -1 is the fallback for an intent without that extra.
        assertEquals(0, home.getIntExtra("page", -1))
    }

    @Test fun aboutsHiddenTogglesTurnOnDeveloperLoggingAndSignOut() {
        AppCache.saveAccount(app, "about@example.com")
        val about = Robolectric.buildActivity(AboutUsActivity::class.java).setup().get()
        val version = about.findViewById<View>(R.id.tv_version)
        // Four taps on the version leave net logging off, and the fifth turns it on, so the
        // threshold is exactly five.
        repeat(4) { version.performClick() }
        assertTrue(!AppPreferences.isNetLog(about))
        version.performClick()
        assertEquals("You are now a developer!", ShadowToast.getTextOfLatestToast())
        assertTrue(AppPreferences.isNetLog(about))

        // Nineteen taps on tv_detail leave the account in place; the twentieth clears it, starts
        // MainActivity and finishes About.
        repeat(19) { about.findViewById<View>(R.id.tv_detail).performClick() }
        assertEquals("about@example.com", AppCache.getAccount(app))
        about.findViewById<View>(R.id.tv_detail).performClick()
        assertNull(AppCache.getAccount(app))
        assertEquals(MainActivity::class.java.name, shadowOf(about).nextStartedActivity.component!!.className)
        assertTrue(about.isFinishing)
    }

    @Test fun termsPageTutorialAndTestTogglesShowWhatTheyHold() {
        val about = Robolectric.buildActivity(AboutUsActivity::class.java).setup()
        about.get().findViewById<View>(R.id.rl_use).performClick()
        val terms = startNext(about).get()
        assertEquals("https://www.vendor.example/terms.php", shadowOf(terms.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl)

        val tutorial = Robolectric.buildActivity(UseTutorialActivity::class.java).setup().get()
        assertTrue(visibleTexts(tutorial.window.decorView).contains(tutorial.getString(R.string.use_tutorial)))

        // The test screen's Alipay toggle starts on; a tap turns it off, and so it stays.
        val tests = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        assertTrue(tests.findViewById<android.widget.CheckBox>(R.id.cbAliPay).isChecked)
        tests.findViewById<View>(R.id.llAliay).performClick()
        // The tap writes the Alipay flag to the preferences, so a new TestActivity at 302 starts
        // with the box unchecked.
        assertTrue(!AppPreferences.isTestAlipay(tests))
        val again = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        assertTrue(!again.findViewById<android.widget.CheckBox>(R.id.cbAliPay).isChecked)
    }

    @Test fun aWebPageOpenedOfflineLoadsWhenTheNetworkComesBack() {
        device()
        val manager = app.getSystemService(ConnectivityManager::class.java)
        // The current network and its info are kept before being cleared, so that 318 and 319 can
        // restore exactly the same ones.
        val (network, info) = manager.activeNetwork!! to manager.activeNetworkInfo
        shadowOf(manager).setActiveNetworkInfo(null)
        val page = Robolectric.buildActivity(UtilsWebActivity::class.java,
            Intent(app, UtilsWebActivity::class.java).putExtra("url", "https://esim.shop.example/help")).setup().get()
        val web = shadowOf(page.findViewById<CustomWebView>(R.id.webView))
        assertEquals("https://esim.shop.example/help", web.lastLoadedUrl)
        val status = page.findViewById<View>(R.id.status_page)
        // Offline, the status page shows exactly these two texts while the url is still handed to
        // the WebView.
        assertEquals(listOf(app.getString(R.string.network_detected), app.getString(R.string.network_no_detail)), visibleTexts(status))

        shadowOf(manager).setActiveNetworkInfo(info)
        // Each registered network callback is told the saved network is available, and the page
        // must then reload exactly once.
        shadowOf(manager).networkCallbacks.forEach { it.onAvailable(network) }
        idleUntil { web.reloadInvocations == 1 }
        // The shadow WebView does not run its client itself, so onPageFinished is called by hand
        // to let the page hide the status view.
        web.webViewClient.onPageFinished(page.findViewById(R.id.webView), web.lastLoadedUrl)
        assertEquals(View.GONE, status.visibility)
        assertTrue(web.getJavascriptInterface("JsInterface") is WebJsBridge)
    }
}
