/*
 * Feeds hand-built responses through the app's RxJava transformers and checks what each leaves in
 * AppCache and AppPreferences. ResponseErrorTransformer turns a failed BasicResponse into an
 * ApiException carrying its code and message, and for two codes it also drops the token and
 * account. The cache transformers store login, profile, profile-update and banner data, and the
 * banner test shows empty or failed lists are not stored. Steps within a test share the
 * application's stored state, so each step reads what the one before wrote.
 */
package app.network

import android.content.Context
import android.provider.Settings
import app.cache.AppCache
import app.cache.transform.BannerCacheTransformer
import app.cache.transform.LoginCacheTransformer
import app.cache.transform.ResponseErrorTransformer
import app.cache.transform.UpdateUserInfoCacheTransformer
import app.cache.transform.UserInfoCacheTransformer
import app.dialogs.AppPreferences
import app.errors.ApiException
import com.torleren.ferrari.net.service.model.data.BannerModel
import com.torleren.ferrari.net.service.model.data.UserModel
import com.torleren.ferrari.net.service.model.request.UpdateUserInfoRequest
import com.torleren.ferrari.net.service.model.response.BannerResponse
import com.torleren.ferrari.net.service.model.response.BasicResponse
import com.torleren.ferrari.net.service.model.response.LocalesResponse
import com.torleren.ferrari.net.service.model.response.LoginResponse
import com.torleren.ferrari.net.service.model.response.UserInfoResponse
import io.reactivex.Observable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CacheAndErrorTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Before fun device() {
        // Robolectric starts with no Android ID, so a fixed non-empty one is set before each test.
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
    }

    /**
     * The message is derived from the code, so code X gives m-X, and the assertions can tell that
     * the transformer passed msg through.
     */
    private fun response(ok: Boolean, code: String) = BasicResponse().apply { success = ok; this.code = code; msg = "m-$code" }

    /**
     * Stores a token, an account and locales, so the error test can see which of the three a code
     * removes.
     */
    private fun signIn() {
        AppCache.saveToken(ctx, "tok")
        AppCache.saveAccount(ctx, "ann@example.com")
        AppCache.saveLocales(ctx, LocalesResponse().apply { success = true })
    }

    @Test fun sessionExpiryClearsTheSessionButOtherErrorsOnlyFail() {
        signIn()
        // await blocks until the stream ends, so the cache is checked after the transformer has
        // acted. This code fails the stream but leaves the token in place.
        Observable.just(response(false, "RT_NOBEL_ERROR_6008")).compose(ResponseErrorTransformer()).test().await()
            .assertError { it is ApiException && it.code == "RT_NOBEL_ERROR_6008" && it.message == "m-RT_NOBEL_ERROR_6008" }
        assertTrue(AppCache.hasToken(ctx))

        Observable.just(response(true, "SUCCESS")).compose(ResponseErrorTransformer()).test().await().assertValueCount(1)

        // Both codes clear the token and the account but keep the locales. signIn runs inside the
        // loop because the previous pass removed them.
        for (code in listOf("RT_NOBEL_ERROR_1010", "RT_NOBEL_ERROR_1017")) {
            signIn()
            Observable.just(response(false, code)).compose(ResponseErrorTransformer()).test().await()
                .assertError { it is ApiException && it.code == code }
            assertFalse(AppCache.hasToken(ctx))
            assertNull(AppCache.getAccount(ctx))
            assertNotNull(AppCache.getLocales(ctx))
        }
    }

    @Test fun loginAndProfileAreCachedAndReadBack() {
        // The flag is set to true first, so the assertion below proves the login transformer
        // cleared it.
        AppPreferences.setTokenExpired(ctx, true)
        AppPreferences.setEmailLogin(ctx, "ann@example.com")
        val login = LoginResponse().apply { success = true; obj = LoginResponse.ObjData().apply { token = "tok-1" } }
        Observable.just(login).compose(LoginCacheTransformer(ctx, "ann@example.com")).test().assertValueCount(1)
        assertEquals("tok-1", AppCache.getToken(ctx))
        assertEquals("ann@example.com", AppCache.getAccount(ctx))
        assertFalse(AppPreferences.isTokenExpired(ctx))

        // The reply's email differs from the account. The cached profile is expected to keep the
        // account email but take the balance, 500, from the reply.
        val info = UserInfoResponse().apply { success = true; obj = UserModel().apply { email = "server@x"; balance = 500; userType = "ENTERPRISE" } }
        Observable.just(info).compose(UserInfoCacheTransformer(ctx)).test()
        assertEquals("ann@example.com", AppCache.getUserInfo(ctx)!!.email)
        assertEquals(500, AppCache.getUserInfo(ctx)!!.balance)

        val update = UpdateUserInfoRequest("ann@example.com", "Ann", "JP", "Asia", null, 500, "5.00", null, "CONSUMER")
        // A successful reply makes the transformer write the request's nickname and locale into
        // the cached profile.
        Observable.just(response(true, "SUCCESS")).compose(UpdateUserInfoCacheTransformer(ctx, update)).test()
        assertEquals("Ann", AppCache.getUserInfo(ctx)!!.nickName)
        assertEquals("JP", AppCache.getUserInfo(ctx)!!.locale)
    }

    @Test fun emptyOrFailedListsNeverReplaceTheCachedOnes() {
        val banner = BannerModel().apply { newImageUrl = "https://img.example/1.png"; jumpType = 1 }
        // The one-banner list is stored first. The empty list and the failed reply after it leave
        // it untouched, so exactly one banner with jump type 1 remains.
        Observable.just(BannerResponse().apply { success = true; obj = listOf(banner) }).compose(BannerCacheTransformer(ctx)).test()
        Observable.just(BannerResponse().apply { success = true; obj = emptyList() }).compose(BannerCacheTransformer(ctx)).test()
        Observable.just(BannerResponse().apply { success = false }).compose(BannerCacheTransformer(ctx)).test()
        assertEquals("https://img.example/1.png", AppCache.getBanner(ctx)!!.obj!!.single().newImageUrl)
        assertEquals(1, AppCache.getBanner(ctx)!!.obj!!.single().jumpType)

        // Saving null removes the entry, and getBanner then returns null.
        AppCache.saveBanner(ctx, null)
        assertNull(AppCache.getBanner(ctx))
    }
}
