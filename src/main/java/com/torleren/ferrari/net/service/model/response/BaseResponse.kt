/*
 * Generic Serializable response holding a status code, message and error fields and a typed
 * payload in data; serializing succeeds only if that data value is itself Serializable.
 */
package com.torleren.ferrari.net.service.model.response

import java.io.Serializable

open class BaseResponse<T>(
    var code: Int = 0,
        var msg: String? = "",
        var errorMsg: String? = "",
        var errorCode: String? = "",
    var data: T? = null
) : Serializable {

    override fun toString(): String {
        return "BaseResponse(code=$code, msg=$msg, data=$data, errorMsg=$errorMsg, errorCode=$errorCode)"
    }
}
