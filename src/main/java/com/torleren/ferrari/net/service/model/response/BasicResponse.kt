package com.torleren.ferrari.net.service.model.response

/**
 * The envelope every RedteaGo response shares: {success, code, msg, obj}.
 */
open class BasicResponse {
    var success: Boolean = false
    var code: String = ""
    var msg: String = ""
}
