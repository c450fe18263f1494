/*
 * Drives SchemeRouter.routeUri from a plain host activity and reads back the intent it started,
 * checking the target screen and its extras for each link. The first-open mark decides the path.
 * Once AppPreferences.markFirstOpen has run, app-scheme links open their own screens. Before it,
 * they open the splash, while https links open the web view in both cases. Robolectric gives each
 * test a fresh application, so the second test starts with no mark.
 */
package app.dialogs

import android.app.Activity
import android.content.Intent
import com.torleren.ferrari.ui.account.LoginWebActivity
import com.torleren.ferrari.ui.data.DataDetailsActivity
import com.torleren.ferrari.ui.main.MainActivity
import com.torleren.ferrari.ui.main.UseTutorialActivity
import com.torleren.ferrari.ui.profile.WebViewActivity
import com.torleren.ferrari.ui.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Which screen each app link opens (SchemeRouter.routeUri). */
@RunWith(RobolectricTestRunner::class)
class SchemeRouterTest {
    /**
     * A bare Activity taken through its lifecycle, used only as the context that starts the routed
     * intents.
     */
    private val host: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun open(url: String): Intent {
        SchemeRouter.routeUri(host, url)
        // nextStartedActivity takes the oldest started intent off the shadow's queue, so each call
        // returns the intent its own link produced. If the router started nothing, it is null and
        // the !! on component fails the test.
        return shadowOf(host).nextStartedActivity
    }

    @Test fun appLinksOpenTheirScreens() {
        // Without this mark the app-scheme links below would open the splash, as the second test
        // checks.
        AppPreferences.markFirstOpen(host)
        open("https://shop.example/page").let {
            assertEquals(WebViewActivity::class.java.name, it.component!!.className)
            assertEquals("https://shop.example/page", it.getStringExtra("url"))
        }
        // A plan link names the area; volume and day are optional and default to 0.
        open("wifiesim://dataplan/list?areaId=7&areaName=Japan").let {
            assertEquals(DataDetailsActivity::class.java.name, it.component!!.className)
            assertEquals(7, it.getIntExtra("areaId", -1))
            assertEquals("Japan", it.getStringExtra("areaName"))
            assertEquals(0L, it.getLongExtra("packageVolume", -1))
            assertEquals(0, it.getIntExtra("day", -1))
        }
        open("wifiesim://dataplan/list?areaId=7&areaName=Japan&packageVolume=3072&day=15").let {
            assertEquals(3072L, it.getLongExtra("packageVolume", -1))
            assertEquals(15, it.getIntExtra("day", -1))
        }
        open("wifiesim://login?page=1").let {
            assertEquals(LoginWebActivity::class.java.name, it.component!!.className)
            assertEquals(1, it.getIntExtra("page", -1))
        }
        assertEquals(UseTutorialActivity::class.java.name, open("wifiesim://userGuide").component!!.className)
        // Each home link maps to its expected page extra and reUrl. For example, home/voucher must
        // give page 2 and the promo-code address, while home/me gives page 2 and no reUrl, which
        // reads back as null.
        val home = mapOf(
            "wifiesim://home/area?reUrl=https://shop.example/a" to (0 to "https://shop.example/a"),
            "wifiesim://home/me" to (2 to null),
            "wifiesim://home/esim" to (1 to null),
            "wifiesim://home/voucher" to (2 to "https://esim.shop.example/promo-code?entry=MEMBER"),
            "wifiesim://home/promotion" to (0 to "https://esim.shop.example/promo-dataPlan"),
            "wifiesim://home/contact-us" to (2 to "https://esim.shop.example/contact-us"),
            "wifiesim://home/teach_ios" to (0 to "https://esim.shop.example/open"),
            "wifiesim://home/teach_android" to (0 to "https://esim.shop.example/open-and"),
        )
        for ((url, expected) in home) {
            val it = open(url)
            // The link is passed as the assertion message, so a failure names the entry that
            // broke.
            assertEquals(url, MainActivity::class.java.name, it.component!!.className)
            assertEquals(url, expected.first, it.getIntExtra("page", -1))
            assertEquals(url, expected.second, it.getStringExtra("reUrl"))
        }
    }

    @Test fun appLinksBeforeTheFirstStartOpenTheSplash() {
        assertEquals(SplashActivity::class.java.name, open("wifiesim://home/me").component!!.className)
        // Web links do not wait for the first start.
        assertEquals(WebViewActivity::class.java.name, open("https://shop.example/").component!!.className)
    }
}
