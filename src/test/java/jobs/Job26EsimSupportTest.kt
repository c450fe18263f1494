/*
 * Covers eSIM support from both sides. On the device set up by device() alone, MainActivity shows
 * the unsupported tip. Once the eUICC feature, an EuiccService resolver and an EID are added,
 * there is no tip. Signing in then writes a DEVICE line to the stub server's log carrying the
 * e-mail, that EID and SUPPORT.
 */
package jobs

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.telephony.euicc.EuiccManager
import android.widget.TextView
import com.jetfi.wifiesim.R
import com.torleren.ferrari.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import start.device
import start.idleUntil
import start.shownDialog
import start.signIn
import java.io.File

/** Job 26: the main screen's eSIM support tip, and the device info (support, EID) uploaded on sign-in. */
@RunWith(RobolectricTestRunner::class)
class Job26EsimSupportTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun aPhoneWithoutEsimIsToldSoOnTheMainScreen() {
        device()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The !! makes the test fail if no dialog is shown at all, and the message must be the
        // unsupported text.
        val tip = shownDialog()!!
        assertEquals(main.getString(R.string.esim_dialog_unsupported_msg), tip.findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test fun anEsimPhoneGetsNoTipAndSignInUploadsItsSupportAndEid() {
        device()
        // An eSIM phone: the eUICC feature, an LPA service and an EID.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_EUICC, true)
        // The LPA is offered as a service that resolves for the EuiccService intent; its package
        // and class names are only used for resolution.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent("android.service.euicc.EuiccService"),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.android.lpa"; name = "Lpa" } })
        shadowOf(app.getSystemService(EuiccManager::class.java)).setEid("89049032000000000000000000000026")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(shownDialog())

        signIn(main)
        // The server log is read again until some DEVICE line names the signed-in e-mail, the EID
        // set at 585 and supportEsim=SUPPORT.
        idleUntil { File("stubs/server/server.log").readLines().any {
            it.contains(" DEVICE ") && it.contains("email=demo@esim-store.example") && it.contains("eid=89049032000000000000000000000026") && it.contains("supportEsim=SUPPORT") } }
    }
}
