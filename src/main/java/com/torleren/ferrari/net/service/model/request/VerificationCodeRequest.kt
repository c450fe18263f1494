/*
 * Verification code request that defaults to code type FINDPASSWORD with a null password.
 */
package com.torleren.ferrari.net.service.model.request

import app.util2.JsonUtil
import com.torleren.ferrari.net.service.model.enums.VerificationCodeType

class VerificationCodeRequest(var email: String): BasicRequest() {
    var codeType = VerificationCodeType.FINDPASSWORD.name
    var password: String? = null

    /**
     * Passing a password switches the code type to REGISTER and stores the password in its
     * JsonUtil.toJson form.
     */
    constructor(email: String, password: String): this(email) {
        this.password = JsonUtil.toJson(password)
        this.codeType = VerificationCodeType.REGISTER.name
    }
}
