/*
 * Checks how the settings screen handles two failing renames when the server no longer knows the
 * signed-in account. The test seeds the cache with a fresh account and its user info, then opens
 * SettingActivityV2. It installs a TestScheduler as Rx's io scheduler, so both renames are queued
 * before either runs. It then releases them at once and checks the result: one expiry toast, one
 * LoginWebActivity start and no cached account.
 */
package jobs

import android.widget.EditText
import android.widget.ImageView
import app.cache.AppCache
import com.jetfi.wifiesim.R
import com.torleren.ferrari.net.service.model.data.UserModel
import com.torleren.ferrari.ui.account.LoginWebActivity
import com.torleren.ferrari.ui.profile.SettingActivityV2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Test
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import start.device
import start.idleUntil
import start.pass

/** Job 29, session expiry through a screen: the server answers RT_NOBEL_ERROR_1010, and sign-in opens once however often it answers so. */
@RunWith(RobolectricTestRunner::class)
class Job29SessionExpiryTest {
    /**
     * The io handler is static Rx state, so reset puts the real io scheduler back for the next
     * test.
     */
    @After fun reset() = RxJavaPlugins.reset()

    @Test fun aSessionTheServerNoLongerKnowsOpensSignInOnceAndClearsTheCache() {
        // Sets the Android ID and clears the cached app components before the screen or cache
        // reads them.
        device()
        val app = RuntimeEnvironment.getApplication()
        // An account this device still holds but the server no longer knows.
        val email = "gone${System.nanoTime()}@example.com"
        AppCache.saveAccount(app, email)
        AppCache.saveUserInfo(app, UserModel(email, "Gone", "", "", ""))
        val settings = Robolectric.buildActivity(SettingActivityV2::class.java).setup().get()
        val name = settings.findViewById<EditText>(R.id.edit_name)
        val edit = settings.findViewById<ImageView>(R.id.iv_modify)
        // Each rename clicks the edit icon, types the name, then clicks the icon again.
        fun rename(to: String) { edit.performClick(); name.setText(to); edit.performClick() }

        // Two saves in a row, both sent before either answer (RT_NOBEL_ERROR_1010) is back.
        val network = TestScheduler()
        // Schedulers.io() consults this handler on each call, so work scheduled from here on waits
        // in the TestScheduler until triggerActions.
        RxJavaPlugins.setIoSchedulerHandler { network }
        rename("Traveller")
        rename("Traveller two")
        network.triggerActions()
        idleUntil { ShadowToast.shownToastCount() > 0 }
        // A further second gives any late second answer time to show as an extra toast or start in
        // the counts below.
        pass(1000)
        assertEquals("Your session has expired, please log in again.", ShadowToast.getTextOfLatestToast())
        assertEquals(LoginWebActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        // nextStartedActivity removes the start it returns, so a second null read means sign-in
        // was started exactly once.
        assertNull(shadowOf(settings).nextStartedActivity)
        assertEquals(1, ShadowToast.shownToastCount())
        assertNull(AppCache.getAccount(app))
    }
}
