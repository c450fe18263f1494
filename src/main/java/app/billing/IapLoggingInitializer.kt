/*
 * Starts Facebook SDK in-app purchase auto-logging, choosing between two loggers by the Play
 * Billing library version found in the app manifest. init must run first, because it sets the
 * shared flag that runLogging checks; calling runLogging before that does nothing. Each method
 * returns early when CrashShieldHandler already marks this object as crashing, and reports any
 * other throwable to it.
 */
package app.billing

import android.content.pm.PackageManager
import com.facebook.FacebookSdk
import com.facebook.appevents.iap.InAppPurchaseActivityLifecycleTracker
import com.facebook.appevents.iap.InAppPurchaseAutoLogger
import com.facebook.internal.FeatureManager
import com.facebook.internal.instrument.crashshield.CrashShieldHandler
import java.util.concurrent.atomic.AtomicBoolean

object IapLoggingInitializer {
    private val initialized = AtomicBoolean(false)

    @JvmStatic
    fun init() {
        if (CrashShieldHandler.isObjectCrashing(IapLoggingInitializer::class.java)) return
        try {
            // The flag is set before runLogging so that its check passes.
            initialized.set(true)
            runLogging()
        } catch (t: Throwable) {
            CrashShieldHandler.handleThrowable(t, IapLoggingInitializer::class.java)
        }
    }

    @JvmStatic
    fun runLogging() {
        if (CrashShieldHandler.isObjectCrashing(IapLoggingInitializer::class.java)) return
        try {
            if (initialized.get()) {
                // The newer logger is used only when the billing library's major version is at
                // least 2 and IapLoggingLib2 is enabled; otherwise InAppPurchaseActivityLifecycleTracker starts.
                if (isBillingClientV2() && FeatureManager.isEnabled(FeatureManager.Feature.IapLoggingLib2)) {
                    InAppPurchaseAutoLogger.startIapLogging(FacebookSdk.getApplicationContext())
                } else {
                    InAppPurchaseActivityLifecycleTracker.startIapLogging()
                }
            }
        } catch (t: Throwable) {
            CrashShieldHandler.handleThrowable(t, IapLoggingInitializer::class.java)
        }
    }

    private fun isBillingClientV2(): Boolean {
        if (CrashShieldHandler.isObjectCrashing(this)) return false
        return try {
            val context = FacebookSdk.getApplicationContext()
            val ai = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            // A missing key returns false. A null metaData bundle throws and is caught below, also
            // giving false.
            var version = ai.metaData.getString("com.google.android.play.billingclient.version") ?: return false
            // Only the major part is compared: "4.0.1" becomes "4", which passes. A non-numeric
            // part throws NumberFormatException and yields false.
            version = version.split(".", limit = 3).toTypedArray()[0]
            version.toInt() >= 2
        } catch (ignored: Exception) {
            false
        } catch (t: Throwable) {
            CrashShieldHandler.handleThrowable(t, this)
            false
        }
    }
}
