/*
 * Starts several ui2 activities with the extras the app passes, takes each through setup, and
 * checks views filled from the intent, the cache or resources, with no server reply needed. setUp
 * runs before the test. It writes the Android ID, the account and a cached user with an empty
 * nickname and a Japan locale, and the settings screen reads these back.
 */
package app.dialogs

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.auth.AppInfo
import app.cache.AppCache
import com.jetfi.wifiesim.R
import com.torleren.ferrari.net.service.model.data.UserModel
import com.torleren.ferrari.ui.data.WebPayActivity
import com.torleren.ferrari.ui.profile.AboutUsActivity
import com.torleren.ferrari.ui.profile.AddressSelectActivity
import com.torleren.ferrari.ui.profile.PromoCodeActivity
import com.torleren.ferrari.ui.profile.SettingActivityV2
import com.torleren.ferrari.ui.profile.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** ui2 screens opened the way the app opens them show what their code sets, before any server reply. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        // Robolectric starts with an empty Android ID, so a fixed non-empty one is written before
        // each test.
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        AppCache.saveAccount(ctx, "ann@example.com")
        // With this blank nickname the settings screen is expected to show ann, the part of the
        // account email before the at sign.
        AppCache.saveUserInfo(ctx, UserModel().apply { email = "ann@example.com"; nickName = ""; locale = "Japan" })
    }

    @Test fun screensShowTheirOwnValues() {
        val web = Robolectric.buildActivity(WebViewActivity::class.java,
            Intent(ctx, WebViewActivity::class.java).putExtra("url", "https://shop.example/help")).setup().get()
        // The shadow WebView records the last URL handed to it, so the check sees the url extra
        // was loaded without any real page load.
        assertEquals("https://shop.example/help", shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)

        val pay = Robolectric.buildActivity(WebPayActivity::class.java, Intent(ctx, WebPayActivity::class.java)
            .putExtra("url", "https://pay.example/t/1").putExtra("orderId", "ord-1")).setup().get()
        // The payment screen takes its toolbar title from a string resource and loads its url
        // extra in a view whose id, webview, differs in case from the web view screen's webView.
        assertEquals(ctx.getString(R.string.payment), pay.findViewById<TextView>(R.id.toolbarTitle).text.toString())
        assertEquals("https://pay.example/t/1", shadowOf(pay.findViewById<WebView>(R.id.webview)).lastLoadedUrl)

        val about = Robolectric.buildActivity(AboutUsActivity::class.java).setup().get()
        // The expected text is built the same way, by formatting the version resource with
        // AppInfo's version name, so the check holds for whatever version the build has.
        assertEquals(ctx.getString(R.string.version, AppInfo.getAppVersionName(ctx)), about.findViewById<TextView>(R.id.tv_version).text.toString())

        val settings = Robolectric.buildActivity(SettingActivityV2::class.java).setup().get()
        assertEquals("ann", settings.findViewById<EditText>(R.id.edit_name).text.toString())
        assertEquals("ann@example.com", settings.findViewById<TextView>(R.id.tv_email).text.toString())
        assertEquals("Japan", settings.findViewById<TextView>(R.id.tv_address).text.toString())

        // The country list comes from the app's own asset.
        val address = Robolectric.buildActivity(AddressSelectActivity::class.java,
            Intent(ctx, AddressSelectActivity::class.java).putExtra("address", "")).setup().get()
        // With an empty address extra the header shows the continent hint.
        assertEquals(ctx.getString(R.string.hint_continent), address.findViewById<TextView>(R.id.tv_address).text.toString())
        // More than 20 rows shows the asset was read and parsed, not merely that an adapter was
        // attached.
        assertTrue(address.findViewById<RecyclerView>(R.id.rv_address).adapter!!.itemCount > 20)

        val promo = Robolectric.buildActivity(PromoCodeActivity::class.java).setup().get()
        // The redeem button starts disabled and is expected to turn on once the code field has
        // text. setText notifies text watchers synchronously, so the change is visible to the next
        // assertion.
        assertFalse(promo.findViewById<Button>(R.id.btn_redeem).isEnabled)
        promo.findViewById<EditText>(R.id.tv_promo_code).setText("WELCOME")
        assertTrue(promo.findViewById<Button>(R.id.btn_redeem).isEnabled)
    }
}
