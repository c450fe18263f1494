/*
 * Opens AccountActivity for a customer given credit and one plan purchase, then checks the
 * balance, the transaction rows and the invite text it shares. The session store's api field is
 * swapped by reflection for a proxy that forwards every call to the real RedteaGoApi, and holds
 * the share-code request until the promotion's answer completes. The test waits for the code's
 * answer before tapping share. A second test signs in as an enterprise account and checks that the
 * balance shows while the recharge text does not.
 */
package jobs

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import app.config.AppComponents
import app.network.api.RedteaGoApi
import com.jetfi.wifiesim.R
import com.torleren.ferrari.ui.basic.BaseActivity
import com.torleren.ferrari.ui.profile.AccountActivity
import io.reactivex.Observable
import io.reactivex.subjects.CompletableSubject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import start.buyPlan
import start.device
import start.idleUntil
import start.newCustomer
import start.signIn
import start.visibleTexts

/** Job 18: AccountActivity (as AccountActivity.start opens it): the balance, the server's transactions, and the share text. */
@RunWith(RobolectricTestRunner::class)
class Job18AccountTest {
    @Test fun accountShowsBalanceTransactionsAndSharesTheInviteText() {
        device()
        val email = "acct${System.nanoTime()}@example.com"
        newCustomer(email)
        buyPlan(email, 50)
        val app = RuntimeEnvironment.getApplication()
        val store = AppComponents.getInstance(app).sessionStore
        // The share code is fetched up front through the same store, so the shared text can be
        // compared with it at the end.
        val code = store.getShareCode().blockingFirst().obj!!.shareCode!!
        // The promotion answers first: the share code's request goes out once the promotion has arrived.
        val promotionArrived = CompletableSubject.create()
        val codeArrived = CompletableSubject.create()
        // The private api field is replaced before AccountActivity is built, so the activity's
        // requests go through the proxy.
        val api = store.javaClass.getDeclaredField("api").apply { isAccessible = true }
        val realApi = api.get(store)
        api.set(store, Proxy.newProxyInstance(RedteaGoApi::class.java.classLoader, arrayOf(RedteaGoApi::class.java)) { _, method, args ->
            val answer = method.invoke(realApi, *(args ?: emptyArray())) as Observable<*>
            when (method.name) {
                "getPromotion" -> answer.doOnComplete { promotionArrived.onComplete() }
                "getShareCode" -> answer.delaySubscription(promotionArrived.toObservable<Any>()).doOnComplete { codeArrived.onComplete() }
                else -> answer
            }
        })

        val account = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        val credit = account.findViewById<TextView>(R.id.tv_credit)
        // $7.00 is the 10.00 credit minus the 3.00 that the 50 plan costs, matching the +$10.00
        // and -$3.00 rows checked below.
        idleUntil { credit.text.toString() == "$7.00" }
        val texts = visibleTexts(account.window.decorView)
        // Each row says its plan once (the remark, then the ext's area, volume and days); the promo row only its remark.
        assertTrue(texts.toString(), texts.containsAll(listOf("Data plan Japan 1 GB - 3 days", "-$3.00", "Promo code WELCOME10", "+$10.00")))

        idleUntil { codeArrived.hasComplete() }
        // Draining the main looper after the code's answer lets the activity handle that answer
        // before share is tapped.
        shadowOf(Looper.getMainLooper()).idle()
        account.findViewById<android.view.View>(R.id.iv_share).performClick()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The share goes out as a chooser wrapping the send Intent, and the message is that inner
        // Intent's EXTRA_TEXT.
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)
        // The server's text holds {{SHARE_CODE}}; the app puts the code in.
        assertEquals("Travel data without roaming fees! Sign up with my code $code and get \$5 of credit.", shared)
    }

    @Test fun anEnterpriseUserSeesTheBalanceButNoRecharge() {
        device()
        signIn(Robolectric.buildActivity(BaseActivity::class.java).setup().get(), "corp@esim-store.example", "corp1234")
        val account = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        val credit = account.findViewById<TextView>(R.id.tv_credit)
        // Only the dollar formatting is waited for, because this account's balance amount is not
        // asserted.
        idleUntil { credit.text.startsWith("$") }
        val texts = visibleTexts(account.window.decorView)
        // The balance text must be among the visible texts, and the recharge string must be absent
        // from all of them.
        assertTrue(texts.toString(), texts.contains(credit.text.toString()) && !texts.contains(account.getString(R.string.recharge)))
    }
}
