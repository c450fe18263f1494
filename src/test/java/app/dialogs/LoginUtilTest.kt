/*
 * Swaps the repository's API for a dynamic proxy that records each method name called and answers
 * with one fixed Observable, then checks which calls LoginUtil makes. One test shows no
 * device-info upload while the saved record matches the current account, app version and Android
 * release, and one upload once the saved version differs. The other shows that an offline
 * user-info refresh leaves nothing for RxJava's global error handler.
 */
package app.dialogs

import android.content.Context
import android.os.Looper
import android.provider.Settings
import app.auth.AppInfo
import app.cache.AppCache
import app.config.AppComponents
import app.network.RedteaGoRepository
import app.network.api.RedteaGoApi
import com.torleren.ferrari.net.service.model.data.UserModel
import com.torleren.ferrari.ui.basic.BaseActivity
import io.reactivex.Observable
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.net.ConnectException

/** The device info is uploaded again only when the account, app version or Android version changed; a failed user-info refresh is handled. */
@RunWith(RobolectricTestRunner::class)
class LoginUtilTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * Clears the error-handler and scheduler hooks so they do not carry into other tests.
     */
    @After fun reset() = RxJavaPlugins.reset()

    /**
     * The default never() answer records a call without ever completing it.
     */
    private fun uploads(answer: Observable<Any> = Observable.never()): MutableList<String> {
        val calls = mutableListOf<String>()
        val api = Proxy.newProxyInstance(RedteaGoApi::class.java.classLoader, arrayOf(RedteaGoApi::class.java)) { _, m, _ ->
            calls.add(m.name)
            answer
        }
        // Reflection puts the proxy into the session store's private api field, so requests made
        // through the app's components reach it.
        RedteaGoRepository::class.java.getDeclaredField("api").apply { isAccessible = true }
            .set(AppComponents.getInstance(ctx).sessionStore, api)
        return calls
    }

    @Test fun savedDeviceInfoIsNotSentAgain() {
        val host = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        AppCache.saveAccount(ctx, "ann@example.com")
        val version = AppInfo.getAppVersionName(ctx)
        // Saves a record equal to the current values, so no request is expected.
        AppPreferences.saveDeviceInfo(ctx, "ann@example.com", "id", "model", "ANDROID", version, AppInfo.androidRelease, "eid")
        val calls = uploads()
        LoginUtil.checkAndUploadDeviceInfo(host)
        assertEquals(emptyList<String>(), calls)

        AppPreferences.saveDeviceInfo(ctx, "ann@example.com", "id", "model", "ANDROID", "0.0.1-old", AppInfo.androidRelease, "eid")
        LoginUtil.checkAndUploadDeviceInfo(host)
        assertEquals(listOf("deviceInfo"), calls)
    }

    @Test fun aFailedUserInfoRefreshIsHandled() {
        val errors = mutableListOf<Throwable>()
        // Errors that no subscriber handles would land in this list; trampoline runs io work on
        // the test thread.
        RxJavaPlugins.setErrorHandler { errors += it }
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        AppCache.saveUserInfo(ctx, UserModel().apply { email = "ann@example.com" })
        uploads(Observable.error(ConnectException()))      // offline
        LoginUtil.fetchUserInfo()
        // Drains the main looper so results posted there arrive before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<Throwable>(), errors)
    }
}
