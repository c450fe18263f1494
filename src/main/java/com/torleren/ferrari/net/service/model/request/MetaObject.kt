/*
 * Captures per-request metadata once, at construction: the current time, a random request id, the
 * app version and signature, the OS release and the process ids.
 */
package com.torleren.ferrari.net.service.model.request

import android.os.Build
import app.auth.AppInfo
import app.util2.CommonUtil
import com.torleren.ferrari.App

class MetaObject {
    var currentTime: Long = System.currentTimeMillis()
    /**
     * A fresh random id is made for each instance, so only new instances get distinct ids.
     */
    var requestId: String = CommonUtil.randomUuid()

    var appVersion: String
    var appVersionCode: Long
    var appSign: String
    var os: String
    var osVersion: String
    var uid: Int
    var pid: Int

    init {
        appVersion = AppInfo.baseVersionName
        // App.appContext must be ready before any instance is built, since the version code and
        // signature are read from it.
        val context = App.appContext
        appVersionCode = AppInfo.getVersionCode(context)
        appSign = AppInfo.getOwnSignatureSha1(context)
        os = "android"
        osVersion = Build.VERSION.RELEASE
        uid = android.os.Process.myUid()
        pid = android.os.Process.myPid()
    }
}
