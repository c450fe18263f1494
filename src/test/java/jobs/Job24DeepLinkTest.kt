package jobs

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.cache.AppCache
import app.dialogs.AppPreferences
import app.ui.ProfileFragment
import card.list.CardListFragment
import com.jetfi.wifiesim.R
import com.torleren.ferrari.ui.account.LoginWebActivity
import com.torleren.ferrari.ui.main.MainActivity
import com.torleren.ferrari.ui.splash.SplashActivity
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import start.DEMO_EMAIL
import start.buyPlan
import start.device
import start.idleUntil
import start.newCustomer
import start.startNext
import start.visibleTexts

/** Job 24: a wifiesim:// link opened from outside (VIEW intent) goes through the launcher to MainActivity.handleIntent. */
@RunWith(RobolectricTestRunner::class)
class Job24DeepLinkTest {
    private val app = RuntimeEnvironment.getApplication()
    private val link = Uri.parse("wifiesim://home/contact-us")

    /**
     * RxJavaPlugins is global to the JVM, so the scheduler handler set in a test would otherwise
     * stay in force for the tests that run after it.
     */
    @After fun reset() = RxJavaPlugins.reset()

    /** The link opens the app (a later launch: the splash is skipped) and lands in MainActivity with the link. */
    private fun open(link: Uri = this.link): MainActivity {
        // The link is given to the splash as the data of a VIEW intent; the assertion at 430 then
        // shows that MainActivity received the same Uri.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_VIEW, link)).setup()
        splash.get().findViewById<TextView>(R.id.tvJumpOver).performClick()
        val main = startNext(splash).get() as MainActivity
        assertEquals(link, main.intent.data)
        return main
    }

    @Test fun contactUsLinkAsksSignedOutUsersToSignInAndOpensTheContactPageOnMe() {
        device()
        // Every computation scheduler becomes a new TestScheduler, and the test never advances it,
        // so work put on it does not run.
        RxJavaPlugins.setComputationSchedulerHandler { TestScheduler() }
        // Marking the statement agreed and the first open done puts the splash on its later-launch
        // path.
        AppPreferences.markAgreeStatement(app)
        AppPreferences.markFirstOpen(app)
        // Signed out, the contact-us link starts LoginWebActivity rather than opening the page.
        assertEquals(LoginWebActivity::class.java.name, shadowOf(open()).nextStartedActivity.component!!.className)

        AppCache.saveAccount(app, DEMO_EMAIL)
        val main = open()
        // Signed in, the link selects page 2 of the pager, the "Me" tab, as the title confirms.
        assertEquals(2, main.findViewById<ViewPager>(R.id.viewPager).currentItem)
        assertEquals(main.getString(R.string.title_profile), main.title)
        // The "Me" page reloads; as its page starts again the contact page is loaded in its place.
        val web = main.supportFragmentManager.fragments.first { it is ProfileFragment }.requireView().findViewById<WebView>(R.id.webView)
        // onPageStarted is called by hand with the "Me" url; in response the WebView is sent the
        // contact page instead.
        shadowOf(web).webViewClient.onPageStarted(web, "https://app.carrier.example/me/", null)
        assertEquals("https://esim.shop.example/contact-us", shadowOf(web).lastLoadedUrl)
    }

    @Test fun esimLinkOnAColdStartOpensMyEsimsWithTheListLoaded() {
        device()
        RxJavaPlugins.setComputationSchedulerHandler { TestScheduler() }
        AppPreferences.markAgreeStatement(app)
        AppPreferences.markFirstOpen(app)
        val email = "link${System.nanoTime()}@example.com"
        newCustomer(email)
        buyPlan(email, 50)
        val main = open(Uri.parse("wifiesim://home/esim"))
        // The esim link selects page 1, where the list must come to show a plan whose text begins
        // with "Japan".
        assertEquals(1, main.findViewById<ViewPager>(R.id.viewPager).currentItem)
        val tab = main.supportFragmentManager.fragments.first { it is CardListFragment }
        idleUntil { visibleTexts(tab.requireView()).any { it.startsWith("Japan") } }
    }
}
