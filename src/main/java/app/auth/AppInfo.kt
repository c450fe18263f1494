/*
 * Reads version, device and signing details of the installed app from the package manager and
 * Build. Most lookups that can fail fall back to a fixed default or an empty string instead of
 * throwing. getAppVersionName is the exception: it lets package lookup errors propagate.
 */
package app.auth

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.text.TextUtils
import com.torleren.ferrari.App
import logging.AppLogger
import app.dialogs.AppPreferences
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

object AppInfo {
    val androidRelease: String
        get() {
            return Build.VERSION.RELEASE
        }

    /**
     * The QA suffix is added when AppPreferences.isEnvironment holds, and baseVersionName strips
     * it off again.
     */
    fun getAppVersionName(context: Context): String {
        var versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        if (AppPreferences.isEnvironment(App.appContext)) {
            versionName += "-release-QA"
        }
        return versionName
    }

    val baseVersionName: String
        get() {
            val oriName = getAppVersionName(App.appContext)
            // Keeps the text before the first hyphen, e.g. "2.3.1-release-QA" becomes "2.3.1". A
            // name without hyphens is returned whole.
            val splits = oriName.split("-".toRegex()).toTypedArray()
            return if ((splits.size > 0)) splits[0] else oriName
        }


    val deviceModel: String
        get() {
            return Build.MODEL
        }

    fun getVersionCode(context: Context): Long {
        var versioncode: Long = 1
        try {
            var pi: PackageInfo? = null
            pi = context.packageManager.getPackageInfo(context.packageName, 0)
            if (pi != null) {
                // API 28 and later read longVersionCode, while older releases use the int
                // versionCode. Any lookup failure leaves the default of 1.
                versioncode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    pi.longVersionCode
                } else {
                    pi.versionCode.toLong()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace(System.err)
        }
        return versioncode
    }

    fun getVersionName(context: Context): String {
        // This value is returned unchanged when the package lookup throws.
        var versionname = "1.0.6"
        try {
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            if (pi != null) {
                versionname = pi.versionName
            }
        } catch (e: Exception) {
            e.printStackTrace(System.err)
        }
        return versionname
    }

    fun getOwnSignatureSha1(context: Context): String {
        return getSignatureSha1(context, context.packageName)
    }

    // SHA-1 hex of the first signing certificate that gives a non-empty digest
    fun getSignatureSha1(context: Context, packageNeedVerify: String): String {
        var signature = ""
        try {
            // A missing package or a null signatures array throws and ends in the catch, so the
            // result is an empty string.
            val info = context.packageManager.getPackageInfo(packageNeedVerify, PackageManager.GET_SIGNATURES)
            for (signatureItem in info.signatures!!) {
                val bytes = signatureItem.toByteArray()
                val `is`: InputStream = ByteArrayInputStream(bytes)
                val cert = CertificateFactory.getInstance("X509")
                val x509Cert = cert.generateCertificate(`is`) as X509Certificate
                val encoded = x509Cert.encoded
                val md = MessageDigest.getInstance("SHA-1")
                md.update(encoded)
                val digest = md.digest()
                val stringBuilder = StringBuilder()
                for (b in digest) {
                    // Each byte becomes two lowercase hex digits, so the 20-byte SHA-1 digest
                    // yields 40 characters.
                    stringBuilder.append(String.format("%02x", b))
                }
                signature = stringBuilder.toString()
                if (!TextUtils.isEmpty(signature)) {
                    break
                }
            }
        } catch (e: Exception) {
            AppLogger.error("AppInfoUtil", "getSignatureSHA1: " + e.message)
        }
        return signature
    }
}
