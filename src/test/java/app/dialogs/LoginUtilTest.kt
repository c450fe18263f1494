package app.dialogs

import android.content.Context
import android.provider.Settings
import app.auth.AppInfo
import app.cache.AppCache
import app.config.AppComponents
import app.network.RedteaGoRepository
import app.network.api.RedteaGoApi
import com.torleren.ferrari.ui.basic.BaseActivity
import io.reactivex.Observable
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Proxy

/** The device info is uploaded again only when the account, app version or Android version changed. */
@RunWith(RobolectricTestRunner::class)
class LoginUtilTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    private fun uploads(): MutableList<String> {
        val calls = mutableListOf<String>()
        val api = Proxy.newProxyInstance(RedteaGoApi::class.java.classLoader, arrayOf(RedteaGoApi::class.java)) { _, m, _ ->
            calls.add(m.name)
            Observable.never<Any>()
        }
        RedteaGoRepository::class.java.getDeclaredField("api").apply { isAccessible = true }
            .set(AppComponents.getInstance(ctx).sessionStore, api)
        return calls
    }

    @Test fun savedDeviceInfoIsNotSentAgain() {
        val host = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        AppCache.saveAccount(ctx, "ann@example.com")
        val version = AppInfo.getAppVersionName(ctx)
        AppPreferences.saveDeviceInfo(ctx, "ann@example.com", "id", "model", "ANDROID", version, AppInfo.androidRelease, "eid")
        val calls = uploads()
        LoginUtil.checkAndUploadDeviceInfo(host)
        assertEquals(emptyList<String>(), calls)

        AppPreferences.saveDeviceInfo(ctx, "ann@example.com", "id", "model", "ANDROID", "0.0.1-old", AppInfo.androidRelease, "eid")
        LoginUtil.checkAndUploadDeviceInfo(host)
        assertEquals(listOf("deviceInfo"), calls)
    }
}
