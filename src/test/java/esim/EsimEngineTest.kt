/*
 * Checks the eSIM engine against Robolectric's telephony and eUICC shadows, with
 * ShadowEuiccCardTelephonyManager applied through @Config. setUp makes CallbackDispatcher run
 * worker tasks inline, so callback codes land in the shared results list without waiting on
 * another thread. The device's answers are simulated by sending an operation's PendingIntent with
 * a result code and fill-in extras, which is what EuiccResultReceiver receives; idle then drains
 * the main looper so the receiver's work runs. A test sees an eUICC-capable device only after
 * standInEuiccDevice; until then support checks answer false.
 */
package esim

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Looper
import android.telephony.SubscriptionManager
import android.telephony.euicc.EuiccManager
import app.net.remote.HttpRequest
import callback.DeleteCallback
import callback.DownloadCallback
import callback.EnableCallback
import callback.ResultCallback
import dispatch.CallbackDispatcher
import euicc.EuiccResultReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager
import resolution.ResolutionLauncher
import java.time.Duration

/** The eSIM engine on a Robolectric device stood in as eUICC-capable (or not). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowEuiccCardTelephonyManager::class])
class EsimEngineTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Codes from every callback in arrival order; JUnit makes a new instance for each test, so the
     * list starts empty every time.
     */
    private val results = mutableListOf<Int>()
    private lateinit var activity: Activity

    @Before fun setUp() {
        // Runs dispatched work on the calling thread, so results are filled as soon as the
        // receiver or engine dispatches them.
        CallbackDispatcher.getInstance().setWorkerExecutor { it.run() }
        // A plain activity hosts the operations and the ResolutionLauncher fragment the receiver
        // adds.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /**
     * Makes the shadow device eUICC-capable: it sets the feature flag, registers a service that
     * resolves the EuiccService intent, and enables EuiccManager with a fixed EID that
     * detectsSupportAndReadsEid reads back.
     */
    private fun standInEuiccDevice() {
        val pm = shadowOf(app.packageManager)
        pm.setSystemFeature(PackageManager.FEATURE_TELEPHONY_EUICC, true)
        pm.addResolveInfoForIntent(Intent("android.service.euicc.EuiccService"),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.android.lpa"; name = "Lpa" } })
        val euicc = shadowOf(app.getSystemService(EuiccManager::class.java))
        euicc.setIsEnabled(true)
        euicc.setEid("89049032000000000000000000000001")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The device's answer to an LPA call: its broadcast through the operation's PendingIntent. */
    private fun answer(pi: PendingIntent, code: Int, fillIn: Intent = Intent()) {
        // Because the PendingIntent is mutable, the fill-in Intent's extras are merged into the
        // broadcast, and code arrives as its result code.
        pi.send(app, code, fillIn)
        idle()
    }

    /**
     * The same request code and action with FLAG_UPDATE_CURRENT give back one shared PendingIntent
     * per action; setPackage keeps the broadcast inside the app.
     */
    private fun pendingIntent(action: String) = PendingIntent.getBroadcast(app, 1,
        Intent(action).setPackage(app.packageName), PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /**
     * The detailed-code extra is always 1; only the error-code extra takes the given code.
     */
    private fun error(code: Int) = Intent()
        .putExtra(EuiccManager.EXTRA_EMBEDDED_SUBSCRIPTION_DETAILED_CODE, 1)
        .putExtra(EuiccManager.EXTRA_EMBEDDED_SUBSCRIPTION_ERROR_CODE, code)

    @Test fun receiverMapsTheDeviceAnswers() {
        val receiver = EuiccResultReceiver().apply { register(app) }
        val pi = pendingIntent("switch_profile")
        receiver.attach(activity, pi) { results += it }
        val pinged = mutableListOf<String>()
        // The pinger fails its first URL and answers 204 to the second, so a connection error
        // tries both addresses in the order asserted below.
        HttpRequest.setPinger { url -> pinged += url; if (pinged.size == 1) -1 else 204 }

        answer(pi, 0)
        answer(pi, 2, Intent())                                       // no detailed code
        answer(pi, 2, error(EuiccManager.ERROR_CARRIER_LOCKED))       // 10000
        answer(pi, 2, error(EuiccManager.ERROR_CONNECTION_ERROR))     // 10014: connectivity check
        // The four answers map in order: success 0 stays 0, a failure without detail becomes
        // 13000, carrier locked becomes 12000, and a connection error with the second address
        // reachable becomes 13001.
        assertEquals(listOf(0, 13000, 12000, 13001), results)
        assertEquals(listOf("https://www.vendor.example", "https://www.google.com"), pinged)

        results.clear()
        // With every ping failing, the same connection error is reported as 10001 instead.
        HttpRequest.setPinger { -1 }
        answer(pi, 2, error(EuiccManager.ERROR_CONNECTION_ERROR))
        assertEquals(listOf(10001), results)
    }

    @Test fun resultOneStartsTheResolutionAndWaitsForIt() {
        val receiver = EuiccResultReceiver().apply { register(app) }
        val pi = pendingIntent("download_profile")
        receiver.attach(activity, pi) { results += it }
        val consent = PendingIntent.getActivity(app, 2, Intent("consent"), PendingIntent.FLAG_IMMUTABLE)
        // Result 1 with a resolution intent reports nothing yet; the receiver adds a
        // ResolutionLauncher fragment to run the consent.
        answer(pi, 1, Intent().putExtra(EuiccManager.EXTRA_EMBEDDED_SUBSCRIPTION_RESOLUTION_INTENT, consent))

        assertEquals(emptyList<Int>(), results)
        val launcher = activity.fragmentManager.findFragmentByTag("ResolutionLauncher") as ResolutionLauncher
        answer(pi, 2, Intent())                 // while the user decides: reported as -1
        // Request code 1000 with RESULT_OK ends the consent: the launcher removes itself, and the
        // next failure is mapped normally to 13000.
        launcher.onActivityResult(1000, Activity.RESULT_OK, null)
        idle()
        assertNull(activity.fragmentManager.findFragmentByTag("ResolutionLauncher"))
        answer(pi, 2, Intent())
        assertEquals(listOf(-1, 13000), results)
    }

    @Test fun downloadSuccessWaitsForTheSimThenConfiguresIt() {
        standInEuiccDevice()
        val esim = EsimSupport.getInstance(app)
        // Behind the licence check: the download's result callback, as startDownload registers it.
        (EuiccController::class.java.getDeclaredField("euiccHelper").apply { isAccessible = true }
            .get(esim) as EuiccResultReceiver).register(app)
        val pi = pendingIntent("download_profile")
        EuiccController::class.java.getDeclaredMethod("registerResultCallback",
            Activity::class.java, PendingIntent::class.java, ResultCallback::class.java)
            .apply { isAccessible = true }.invoke(esim, activity, pi, DownloadCallback { results += it })
        // Subscription 7 is embedded in slot 0 and is the one named by the SIM broadcast below;
        // default data starts on 3, so configuration has to wait.
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setAccessibleSubscriptionInfos(
            ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                .setId(7).setIccId("89860000000000000007").setSimSlotIndex(0).setIsEmbedded(true).buildSubscriptionInfo())
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(3)
        val settings = app.getSharedPreferences("esim_settings", 0)

        answer(pi, 0)
        assertEquals(emptyList<Int>(), results)  // waits for the SIM to load
        // The extras name state LOADED, subscription 7 and phone 0, matching the subscription
        // above, and this releases the held success code.
        app.sendBroadcast(Intent("android.intent.action.SIM_STATE_CHANGED")
            .putExtra("ss", "LOADED").putExtra("subscription", 7).putExtra("phone", 0))
        idle()
        assertEquals(listOf(0), results)
        assertNull(settings.getString("apn_7", null))   // default data still on another subscription

        // Once default data moves to 7, five seconds of looper time is enough for apn and mccmnc
        // to be written under keys suffixed with the subscription id.
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(7)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals("apn", settings.getString("apn_7", null))
        assertEquals("mccmnc", settings.getString("mccmnc_7", null))
    }

    @Test fun detectsSupportAndReadsEid() {
        // The same instance answers false before standInEuiccDevice and true after it, so support
        // is read from the device on each call rather than fixed at the first read.
        val esim = EsimSupport.getInstance(app)
        assertFalse(esim.isEsimSupported)
        assertFalse(esim.isEsimEnabled)

        standInEuiccDevice()
        assertTrue(esim.isEsimSupported)
        assertTrue(esim.isEsimEnabled)
        var eid: String? = null
        esim.getEid { code, value -> results += code; eid = value }
        assertEquals(listOf(0), results)
        assertEquals("89049032000000000000000000000001", eid)
    }

    @Test fun profileOperationsAnswerTheLicenceRefusal() {
        standInEuiccDevice()
        val esim = EsimSupport.getInstance(app)
        // After the credentials are set, download, enable and delete each report 14009 through
        // their own callbacks.
        esim.setAppCredentials("app-id", "client-id")
        esim.downloadProfile(activity, "LPA:1\$smdp.example\$CODE", "order-1", false, DownloadCallback { results += it })
        esim.enableProfile(activity, "89860000000000000001", EnableCallback { results += it })
        esim.deleteProfile(activity, "89860000000000000001", DeleteCallback { results += it })
        idle()
        assertEquals(listOf(14009, 14009, 14009), results)
    }
}
