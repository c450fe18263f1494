/*
 * Registration request with an email, a verification code and code type REGISTER.
 */
package com.torleren.ferrari.net.service.model.request

import app.util2.JsonUtil
import com.torleren.ferrari.net.service.model.enums.VerificationCodeType

class RegisterRequest(var email: String, password: String, var verifyCode: String) :
    BasicRequest() {

    var codeType = VerificationCodeType.REGISTER.name
    /**
     * Keeps only the JsonUtil.toJson form of the constructor's password.
     */
    var password = JsonUtil.toJson(password)
}
