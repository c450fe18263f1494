/*
 * Drives the app's launch screens under Robolectric: each test builds an activity, clicks views or
 * moves time, and then checks the next started Intent or the stored preferences. The splash
 * countdown runs on a TestScheduler that setUp installs as the RxJava computation scheduler and
 * reset removes. Tests move that clock with triggerActions or advanceTimeBy and then drain the
 * main looper with idle, so UI work posted by the ticks runs before the assertions. Later-launch
 * and logged-in paths are set up by writing AppPreferences or AppCache before the activity is
 * built.
 */
package com.torleren.ferrari.ui

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import app.cache.AppCache
import app.dialogs.AppPreferences
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.jetfi.wifiesim.R
import com.torleren.ferrari.ui.account.LoginWebActivity
import com.torleren.ferrari.ui.main.MainActivity
import com.torleren.ferrari.ui.splash.SplashActivity
import com.torleren.ferrari.ui.splash.WelcomeActivity
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.concurrent.TimeUnit

/** The app's start: splash countdown, the agreement, the first-open guide, and MainActivity's tabs. */
@RunWith(RobolectricTestRunner::class)
class StartFlowTest {
    private val app = RuntimeEnvironment.getApplication()
    // The splash countdown ticks on the computation scheduler; here the test moves its clock.
    private val clock = TestScheduler()

    /**
     * The handler must be installed before any activity is built, so the countdown created during
     * the splash's setup already uses the test clock.
     */
    @Before fun setUp() {
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        // A device always has an Android ID; Robolectric's starts empty.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
    }

    /**
     * Restores the real schedulers, so the TestScheduler does not carry over into other tests run
     * in the same process.
     */
    @After fun reset() { RxJavaPlugins.reset() }

    /**
     * Robolectric's main looper runs posted tasks only when told to, so each step that may post UI
     * work is followed by this call.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Each call consumes one queued Intent, so consecutive calls return the activities in the
     * order they were started.
     */
    private fun nextStarted(activity: android.app.Activity): Intent = shadowOf(activity).nextStartedActivity

    @Test fun firstLaunchCountsDownThenTheAgreementOpensTheGuideWithTheLink() {
        val link = Uri.parse("wifiesim://home/esim")
        val splash = Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_MAIN, link)).setup().get()
        // triggerActions fires only what is due at the clock's current time, so the first tick
        // shows 3; advancing three seconds releases the remaining ticks (3, 2, 1, 0), and the text
        // reaches 0.
        clock.triggerActions(); idle()
        assertEquals("3", splash.findViewById<TextView>(R.id.tvSplashContent).text.toString())
        clock.advanceTimeBy(3, TimeUnit.SECONDS); idle()
        assertEquals("0", splash.findViewById<TextView>(R.id.tvSplashContent).text.toString())

        // The countdown ends in the agreement dialog; agreeing leads to the guide, the link forwarded.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // Clicking the positive button both stores the agreement and starts the next screen; idle
        // lets that posted work finish before the checks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(AppPreferences.isAgreeStatement(app))
        val next = nextStarted(splash)
        assertEquals(WelcomeActivity::class.java.name, next.component!!.className)
        assertEquals(link, next.data)
    }

    @Test fun aSplashClosedDuringItsCountdownLeavesTheAgreementToItsSuccessor() {
        // Turned during the countdown: the closed splash shows nothing when its count would have ended, the new one its dialog.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        clock.triggerActions(); idle()
        // recreate destroys the first splash and builds a new one on the same clock, so after
        // three seconds a count of exactly one shown dialog proves the destroyed splash posted
        // nothing.
        splash.recreate()
        clock.advanceTimeBy(3, TimeUnit.SECONDS); idle()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test fun guideSeedsTheCacheAndItsLastPageEntersMain() {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        // Building the guide is enough to fill AppCache: two locales and a banner are already
        // present before any page is touched.
        assertEquals(2, AppCache.getLocales(app)!!.obj!!.size)
        assertNotNull(AppCache.getBanner(app))
        val pager = welcome.findViewById<ViewPager>(R.id.viewPager)
        // Four pages means the last page is index 3, which is where the enter button is used
        // below.
        assertEquals(4, pager.adapter!!.count)

        pager.currentItem = 3
        welcome.findViewById<TextView>(R.id.btEnter).performClick()
        // Right after the click the flag is still false; only after two seconds of main-looper
        // time is it true and MainActivity started, so both happen in delayed work that finishes
        // within that time.
        assertFalse(AppPreferences.isFirstOpen(app))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(AppPreferences.isFirstOpen(app))
        assertEquals(MainActivity::class.java.name, nextStarted(welcome).component!!.className)
    }

    @Test fun laterLaunchSkipGoesStraightToMain() {
        // With both flags set in advance, the splash skips the agreement and the guide, and
        // tapping skip records 1 as the skip-splash value.
        AppPreferences.markAgreeStatement(app)
        AppPreferences.markFirstOpen(app)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        splash.findViewById<TextView>(R.id.tvJumpOver).performClick(); idle()
        assertEquals(1, AppPreferences.getSkipSplash(app))
        assertEquals(MainActivity::class.java.name, nextStarted(splash).component!!.className)
    }

    @Test fun cardTabAsksForLoginThenTheTabsSwitchPages() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val navigation = main.findViewById<BottomNavigationView>(R.id.navigation)
        val pager = main.findViewById<ViewPager>(R.id.viewPager)

        // Without a saved account, selecting the card tab leaves the pager on page 0 and starts
        // the login screen; once an account is cached, the same selection moves to page 1 and sets
        // the title.
        navigation.selectedItemId = R.id.navigation_card
        assertEquals(0, pager.currentItem)
        assertEquals(LoginWebActivity::class.java.name, nextStarted(main).component!!.className)

        AppCache.saveAccount(app, "ann@example.com")
        navigation.selectedItemId = R.id.navigation_card
        assertEquals(1, pager.currentItem)
        assertEquals(main.getString(R.string.title_card), main.title)
        // Tab order maps to pages: store 0, card 1, profile 2.
        navigation.selectedItemId = R.id.navigation_profile
        assertEquals(2, pager.currentItem)
        navigation.selectedItemId = R.id.navigation_store
        assertEquals(0, pager.currentItem)
    }
}
