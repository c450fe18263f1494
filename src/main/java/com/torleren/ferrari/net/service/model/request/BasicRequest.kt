/*
 * Base class whose fields every request subclass inherits: a fixed client id, a device id and a
 * fresh MetaObject per instance.
 */
package com.torleren.ferrari.net.service.model.request

import app.auth.SystemInfoUtil

/**
 * 基本请求参数
 */
open class BasicRequest {
    /**
     * It is a var with a fixed default, so any caller can overwrite it on a single request.
     */
    var clientId : Int = 2101
    /**
     * The initializer runs at construction, so each new request object calls
     * SystemInfoUtil.getAndroidId.
     */
    var deviceId : String = SystemInfoUtil.getAndroidId()
    var meta : MetaObject = MetaObject()
}
