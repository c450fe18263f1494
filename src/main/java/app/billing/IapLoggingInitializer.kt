package app.billing

import android.content.pm.PackageManager
import com.facebook.b0_2
import crashguard.CrashGuard
import features.IapLibrary
import java.util.concurrent.atomic.AtomicBoolean

object IapLoggingInitializer {
    private val initialized = AtomicBoolean(false)

    @JvmStatic
    fun init() {
        if (CrashGuard.isDisabled(IapLoggingInitializer::class.java)) return
        try {
            // runLogging does nothing until this flag is set, so the flag must be set before the
            // call.
            initialized.set(true)
            runLogging()
        } catch (t: Throwable) {
            CrashGuard.handleThrowable(t, IapLoggingInitializer::class.java)
        }
    }

    @JvmStatic
    fun runLogging() {
        if (CrashGuard.isDisabled(IapLoggingInitializer::class.java)) return
        try {
            if (initialized.get()) {
                // The newer logger is used only when the billing library's major version is at
                // least 2 and IapLoggingLib2 is enabled; otherwise BillingLogger starts.
                if (isBillingClientV2() && IapLibrary.isEnabled(IapLibrary.Kind.IapLoggingLib2)) {
                    IapEventLogger.start(b0_2.l())
                } else {
                    BillingLogger.start()
                }
            }
        } catch (t: Throwable) {
            CrashGuard.handleThrowable(t, IapLoggingInitializer::class.java)
        }
    }

    private fun isBillingClientV2(): Boolean {
        if (CrashGuard.isDisabled(this)) return false
        return try {
            val context = b0_2.l()
            val ai = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            var version = ai.metaData.getString("com.google.android.play.billingclient.version") ?: return false
            // Keeps only the major part, e.g. "3.0.1" gives "3".
            version = version.split(".", limit = 3).toTypedArray()[0]
            version.toInt() >= 2
        } catch (ignored: Exception) {
            false
        } catch (t: Throwable) {
            CrashGuard.handleThrowable(t, this)
            false
        }
    }
}
