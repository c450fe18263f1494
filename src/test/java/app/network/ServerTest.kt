/*
 * Runs the app's repository against the local test server and walks whole account flows: register
 * with a mailed code, log in, reset and change the password, redeem a voucher, buy a plan and list
 * the bought eSIM. Verification codes are read from the server's log file. Each test registers a
 * fresh email built from System.nanoTime, so repeated runs against the same server never meet
 * earlier accounts. Failures are checked through errorCode, which expects the call to fail with an
 * ApiException and returns its code.
 */
package app.network

import android.provider.Settings
import app.dialogs.AppPreferences
import app.errors.ApiException
import app.security.SecurityManager
import com.torleren.ferrari.net.service.model.request.CheckRegisterRequest
import com.torleren.ferrari.net.service.model.request.CreatePaymentRequest
import com.torleren.ferrari.net.service.model.request.LoginRequest
import com.torleren.ferrari.net.service.model.request.PasswordEnterRequest
import com.torleren.ferrari.net.service.model.request.PasswordVerifyRequest
import com.torleren.ferrari.net.service.model.request.PlansRequest
import com.torleren.ferrari.net.service.model.request.RegisterRequest
import com.torleren.ferrari.net.service.model.request.SubmitRedeemRequest
import com.torleren.ferrari.net.service.model.request.UpdatePwdRequest
import com.torleren.ferrari.net.service.model.request.UserInfoRequest
import com.torleren.ferrari.net.service.model.request.VerificationCodeRequest
import io.reactivex.Observable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The app's repository and "my eSIMs" client against the stand-in server (stubs/server, started by .ci/run). */
@RunWith(RobolectricTestRunner::class)
class ServerTest {
    private val app = RuntimeEnvironment.getApplication()
    // Built on this test's application (AppComponents' singleton keeps the first test's one).
    private val repo = RedteaGoRepository(app)

    // A device always has an Android ID; Robolectric's starts empty. No key is left from other tests.
    @Before fun device() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        // SecurityManager is one shared object, so its keys are cleared to keep a session key from
        // one test out of the next.
        SecurityManager.clearKeys()
    }

    private fun errorCode(call: () -> Observable<*>): String? {
        // blockingFirst wraps the checked ApiException in a RuntimeException.
        try { call().blockingFirst() } catch (e: RuntimeException) { return (e.cause as ApiException).code }
        // Reached only when the call emitted without error. fail throws, so the return below
        // exists only to satisfy the compiler.
        fail("expected an ApiException")
        return null
    }

    /** The code the stand-in "mailed": read from its log, as its operator would. */
    private fun mailedCode(email: String, type: String = "REGISTER"): String =
        Regex("CODE  " + Regex.escape(email) + " " + type + " (\\d{6})").findAll(File("stubs/server/server.log").readText()).last().groupValues[1]

    private fun registerAndLogIn(email: String, password: String): String {
        assertTrue(repo.checkRegister(CheckRegisterRequest(email)).blockingFirst().success)
        repo.verifyCode(VerificationCodeRequest(email, password)).blockingFirst()
        // A wrong code is refused with 2003 before the mailed one is used, and afterwards
        // checkRegister returns success false for the now-taken email.
        assertEquals("RT_NOBEL_ERROR_2003", errorCode { repo.register(RegisterRequest(email, password, "000000x")) })
        assertTrue(repo.register(RegisterRequest(email, password, mailedCode(email))).blockingFirst().success)
        assertFalse(repo.checkRegister(CheckRegisterRequest(email)).blockingFirst().success)
        AppPreferences.setEmailLogin(app, email)
        // A wrong password must fail with 1006 before the right one logs in.
        assertEquals("RT_NOBEL_ERROR_1006", errorCode { repo.login(LoginRequest(email, email, "wrong-pass1", "ACCOUNT_LOGIN")) })
        val login = repo.login(LoginRequest(email, email, password, "ACCOUNT_LOGIN")).blockingFirst()
        assertEquals(email, login.obj!!.email)
        // The session key came from the RSA key exchange, and the bodies went AES-encrypted under it.
        assertTrue(SecurityManager.getCid().isNotEmpty())
        return login.obj!!.token!!
    }

    @Test fun registerLogInAndResetThePasswordWithMailedCodes() {
        val email = "reg${System.nanoTime()}@example.com"
        registerAndLogIn(email, "secret123")
        // The one-argument request asks for a code that the server logs with type FINDPASSWORD,
        // which the reset steps below use.
        repo.verifyCode(VerificationCodeRequest(email)).blockingFirst()
        val code = mailedCode(email, "FINDPASSWORD")
        assertTrue(repo.verifyPassword(PasswordVerifyRequest(email, code)).blockingFirst().success)
        assertTrue(repo.enterPassword(PasswordEnterRequest(email, "newpass456", code)).blockingFirst().success)
        // After the reset, the old password fails and the new one logs in.
        assertEquals("RT_NOBEL_ERROR_1006", errorCode { repo.login(LoginRequest(email, email, "secret123", "ACCOUNT_LOGIN")) })
        assertEquals(email, repo.login(LoginRequest(email, email, "newpass456", "ACCOUNT_LOGIN")).blockingFirst().obj!!.email)
        // Changing the password needs the current one, so the stale secret123 gets 2004.
        assertEquals("RT_NOBEL_ERROR_2004", errorCode { repo.updatePassword(UpdatePwdRequest(email, "secret123", "other789")) })
        assertTrue(repo.updatePassword(UpdatePwdRequest(email, "newpass456", "other789")).blockingFirst().success)
    }

    @Test fun buyAPlanWithTheCreditBalanceAndSeeItInMyEsims() {
        val email = "buy${System.nanoTime()}@example.com"
        val token = registerAndLogIn(email, "secret123")
        val plan = repo.getPlans(PlansRequest(51, email)).blockingFirst().obj!!
        assertEquals("香港", plan.name)
        val volume = plan.volumes!![0]
        val pkg = volume.packages!![0]
        // For example, a package with price 0 and original price 1200 costs 1200, while a price of
        // 900 would be paid as 900.
        val cost = pkg.price.takeIf { it > 0 } ?: pkg.originalPrice   // no promotion: price 0, the original price is paid
        // A lambda, so each call builds a fresh request with the same values.
        val order = { CreatePaymentRequest(email, null, cost, volume.id, pkg.id, 5, pkg.packageId, null, null) }
        // Before the voucher is redeemed the order is refused with 6008. Redeeming WELCOME10 then
        // lets the same order through as PAID.
        assertEquals("RT_NOBEL_ERROR_6008", errorCode { repo.createDataPlanOrder(order()) })
        assertTrue(repo.submitRedeem(SubmitRedeemRequest().apply { code = "WELCOME10" }).blockingFirst().success)
        val paid = repo.createDataPlanOrder(order()).blockingFirst().obj!!
        assertEquals("PAID", paid.status)
        // The test expects a balance of 100000 before the purchase, so a cost of 1200 would leave
        // 98800.
        assertEquals(100000 - cost, repo.getUserInfo(UserInfoRequest(email)).blockingFirst().obj!!.balance)

        // The eSIM list is fetched after the login token is stored as the H5 token. It must hold
        // just the order paid above, and that entry's ac value must start with LPA:1$.
        AppPreferences.setH5Token(app, token)
        val esims = ECardRepository(app).getECardData("en").blockingFirst().data!!
        assertEquals(listOf(paid.orderId), esims.validList.map { it.orderNo })
        assertTrue(esims.validList[0].ac!!.startsWith("LPA:1$"))
    }
}
