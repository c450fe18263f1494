package jobs

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.dialogs.AppPreferences
import com.jetfi.wifiesim.R
import com.torleren.ferrari.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import start.device
import start.idleUntil
import start.pass
import start.shownDialog

/** Job 28: the main screen asks the server whether this version is the latest and offers the store; remote config reaches the preferences. */
@RunWith(RobolectricTestRunner::class)
class Job28AppUpdateTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun updateDialog() = (shownDialog() as? AlertDialog)
        ?.takeIf { it.findViewById<TextView>(android.R.id.message)?.text == app.getString(R.string.update_content) }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test fun theLatestVersionIsLeftAloneAndAnOlderOneIsSentToTheStore() {
        device()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        pass(2000)
        assertEquals(null, updateDialog())
        // remote config (its in-app defaults, the fetch can't reach Firebase) is read into the preferences
        assertTrue(AppPreferences.isLoginPasswordEnter(app))

        // The same app one version older (the server's latest is versionCode 1), with a store app on the device.
        @Suppress("DEPRECATION")
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply { versionCode = 0; longVersionCode = 0 }
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${app.packageName}"))
        shadowOf(app.packageManager).addResolveInfoForIntent(market,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "store.example"; name = "Store" } })
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { updateDialog() != null }
        // The network reported up asks no second time: one dialog.
        val manager = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(manager).networkCallbacks.forEach { it.onAvailable(manager.activeNetwork!!) }
        pass(3000)
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text == app.getString(R.string.update_content) })
        updateDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(market.data, shadowOf(main).nextStartedActivity.data)
    }
}
