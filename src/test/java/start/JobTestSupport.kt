package start

import android.app.Activity
import android.app.Dialog
import android.graphics.Rect
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.TextView
import app.areas.AreasFragment
import app.cache.AppCache
import app.config.AppComponents
import app.dialogs.AppPreferences
import app.dialogs.LoginUtil
import com.jetfi.wifiesim.R
import com.torleren.ferrari.net.service.model.request.CreatePaymentRequest
import com.torleren.ferrari.net.service.model.request.LoginRequest
import com.torleren.ferrari.net.service.model.request.PlansRequest
import com.torleren.ferrari.net.service.model.request.RegisterRequest
import com.torleren.ferrari.net.service.model.request.SubmitRedeemRequest
import com.torleren.ferrari.net.service.model.request.UserInfoRequest
import com.torleren.ferrari.net.service.model.request.VerificationCodeRequest
import com.torleren.ferrari.ui.basic.BaseActivity
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** Steps the job tests share: time passing, the system starting what the app asks for, a person reading and tapping. */

/** A user the stand-in server seeds (stubs/server/catalogue.json). */
const val DEMO_EMAIL = "demo@esim-store.example"
const val DEMO_PASSWORD = "demo1234"

/** The device's part: a device always has an Android ID (Robolectric's starts empty); the app's components start with this test's app. */
fun device() {
    Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
    AppComponents::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}

/** A device with an eSIM: the system feature and an LPA's EuiccService (what buying and recharging check for). */
fun esimDevice() {
    val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    pm.setSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY_EUICC, true)
    pm.addResolveInfoForIntent(android.content.Intent("android.service.euicc.EuiccService"), android.content.pm.ResolveInfo()
        .apply { serviceInfo = android.content.pm.ServiceInfo().apply { packageName = "com.android.lpa"; name = "Lpa" } })
}

/** Lets time pass until [done] holds: real time for the app's network threads and Rx timers, the same on the main looper's clock. */
fun idleUntil(seconds: Int = 15, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return
        if (System.currentTimeMillis() > end) fail("not reached within $seconds s")
    }
}

/** What [block] lets reach the main thread's uncaught-exception handler (on a device: the app crashes). */
fun crashesOnMain(block: () -> Unit): List<Throwable> {
    val thread = Thread.currentThread()
    val before = thread.uncaughtExceptionHandler
    val crashes = mutableListOf<Throwable>()
    thread.setUncaughtExceptionHandler { _, e -> crashes += e }
    try { block() } finally { thread.uncaughtExceptionHandler = before }
    return crashes
}

/** Lets [ms] pass as a person waits. */
fun pass(ms: Long) {
    val end = System.currentTimeMillis() + ms
    idleUntil { System.currentTimeMillis() >= end }
}

/** Starts the activity the app last asked for, as the system would: [from] pauses, the new one comes up, [from] stops (and goes, if finishing). */
fun startNext(from: ActivityController<out Activity>): ActivityController<out Activity> {
    val app = shadowOf(RuntimeEnvironment.getApplication())
    idleUntil { app.peekNextStartedActivity() != null }
    val intent = app.nextStartedActivity
    @Suppress("UNCHECKED_CAST")
    val cls = Class.forName(intent.component?.className ?: error("not an activity of the app: $intent")) as Class<Activity>
    from.pause()
    val next = Robolectric.buildActivity(cls, intent).setup()
    from.stop()
    if (from.get().isFinishing) from.destroy()
    return next
}

/** The dialog showing now, if any (the app's alert and bottom-sheet dialogs). */
fun shownDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

/** The texts a person sees in [root]: every shown, on-screen TextView's text not under an opaque cover, in drawing order. */
fun visibleTexts(root: View): List<String> {
    if (!root.isShown || !root.getGlobalVisibleRect(Rect())) return emptyList()
    if (root is ViewGroup) {
        val children = (0 until root.childCount).map { root.getChildAt(it) }
        val cover = children.indexOfLast { it.isShown && it.isOpaque && it.left <= root.scrollX && it.top <= root.scrollY &&
            it.right >= root.scrollX + root.width && it.bottom >= root.scrollY + root.height }
        return children.drop(maxOf(cover, 0)).flatMap { visibleTexts(it) }
    }
    val text = (root as? TextView)?.text?.toString()?.trim()
    return if (text.isNullOrEmpty()) emptyList() else listOf(text)
}

/** The shown view in [root] whose text is [text]; fails if there is none. */
fun findByText(root: View, text: String): View {
    fun find(v: View): View? = when {
        !v.isShown -> null
        v is TextView && v.text.toString().trim() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }
    return find(root) ?: error("no \"$text\" among ${visibleTexts(root)}")
}

/** Taps the list row (the ancestor with id [rowId]) that shows [text] in [root], as a person taps a row. */
fun tapRow(root: View, text: String, rowId: Int) {
    var row = findByText(root, text)
    while (row.id != rowId) row = row.parent as View
    row.performClick()
}

/** The last verification code the stand-in server "mailed" to [email], read from its log as its operator would. */
fun mailedCode(email: String, type: String = "REGISTER"): String =
    Regex("CODE  " + Regex.escape(email) + " " + type + " (\\d{6})")
        .findAll(File("stubs/server/server.log").readText()).last().groupValues[1]

/** Signs [email] in as LoginActivity's sign-in button does (LoginUtil, against the stand-in server) and waits until it took. */
fun signIn(activity: BaseActivity, email: String = DEMO_EMAIL, password: String = DEMO_PASSWORD) {
    LoginUtil.loginOauthWithEmail(email, password, null, null, "ACCOUNT_LOGIN", activity, -1) { fail("sign-in failed: $it") }
    idleUntil { AppPreferences.getLoginType(activity) == "ACCOUNT_LOGIN" }
}

/** A new customer [email] of the stand-in server: registered with its mailed code, signed in as [signInAs] signs in,
 *  1000.00 credit from WELCOME10 unless not [credit]. */
fun newCustomer(email: String, password: String = "secret123", credit: Boolean = true) {
    val repo = AppComponents.getInstance(RuntimeEnvironment.getApplication()).sessionStore
    repo.verifyCode(VerificationCodeRequest(email, password)).blockingFirst()
    repo.register(RegisterRequest(email, password, mailedCode(email))).blockingFirst()
    signInAs(email, password)
    if (credit) repo.submitRedeem(SubmitRedeemRequest().apply { code = "WELCOME10" }).blockingFirst()
}

/** [email] signed in through the app's repository (which keeps the account and token; the portal's token kept as
 *  WebJsBridge.saveToken keeps it). */
fun signInAs(email: String, password: String) {
    val app = RuntimeEnvironment.getApplication()
    val repo = AppComponents.getInstance(app).sessionStore
    AppPreferences.setEmailLogin(app, email)
    repo.login(LoginRequest(email, email, password, "ACCOUNT_LOGIN")).blockingFirst()
    repo.getUserInfo(UserInfoRequest(email)).blockingFirst()
    AppPreferences.setH5Token(app, AppCache.getToken(app)!!)
}

/** [email] buys the first plan of area [areaId] with the credit balance, on the stand-in server; returns the order number. */
fun buyPlan(email: String, areaId: Int): String {
    val repo = AppComponents.getInstance(RuntimeEnvironment.getApplication()).sessionStore
    val volume = repo.getPlans(PlansRequest(areaId, email)).blockingFirst().obj!!.volumes!![0]
    val pkg = volume.packages!![0]
    return repo.createDataPlanOrder(CreatePaymentRequest(email, null, pkg.price.takeIf { it > 0 } ?: pkg.originalPrice, volume.id, pkg.id, 5, pkg.packageId, null, null))
        .blockingFirst().obj!!.orderId!!
}

/** Types [code] into a VerificationCodeInput as a person does: its boxes emptied, then one digit in each. */
fun enterCode(input: ViewGroup, code: String) {
    val boxes = (0 until input.childCount).map { input.getChildAt(it) }.filterIsInstance<TextView>()
    boxes.reversed().forEach { it.text = "" }
    boxes.zip(code.toList()).forEach { (box, digit) -> box.text = digit.toString() }
}

/** AreasFragment hosted as MainActivity hosts its fragments (nothing in the app opens it), its lists loaded from the server. */
fun hostAreas(): Pair<BaseActivity, AreasFragment> {
    val host = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
    val areas = AreasFragment()
    host.supportFragmentManager.beginTransaction().add(android.R.id.content, areas).commitNow()
    areas.loadData()
    idleUntil { areas.requireView().findViewById<RadioGroup>(R.id.radio_group).childCount > 0 }
    return host to areas
}
