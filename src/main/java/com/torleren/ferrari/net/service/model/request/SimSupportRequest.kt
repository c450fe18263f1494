/*
 * Request body with an email plus the device model and build ID, both read from android.os.Build
 * when the object is built; the context is used only as a constructor parameter and is not stored.
 */
package com.torleren.ferrari.net.service.model.request

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

class SimSupportRequest(context: Context, var email: String): BasicRequest() {
    /**
     * Its type is Nothing?, so it can only ever hold null.
     */
    val affiliation: Nothing? = null
    val model: String? = Build.MODEL
    val version = Build.ID

    /**
     * Looks up this app's package info and returns its versionCode, or 0 if the package is not
     * found.
     */
    private fun versionCode(context: Context): Int {
        var versionCode = 0
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            if (packageInfo != null) {
                versionCode = packageInfo.versionCode
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return versionCode
    }

    /**
     * Returns this app's versionName, or an empty string if the package lookup fails.
     */
    private fun versionName(context: Context): String {
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            if (packageInfo != null) return packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return ""
    }
}
