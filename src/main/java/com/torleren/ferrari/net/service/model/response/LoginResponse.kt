/*
 * Extends BasicResponse with an optional obj holding token and email.
 */
package com.torleren.ferrari.net.service.model.response

open class LoginResponse : BasicResponse() {
    var obj: ObjData? = null

    class ObjData {
        var token: String? = null
        var email: String? = null
    }
}
