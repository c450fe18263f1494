/*
 * Sends an email and a verification code, with codeType preset to the FINDPASSWORD constant's name
 * string.
 */
package com.torleren.ferrari.net.service.model.request

import com.torleren.ferrari.net.service.model.enums.VerificationCodeType

class PasswordVerifyRequest(
    var email: String,
    var verifyCode: String
) : BasicRequest() {

    var codeType: String = VerificationCodeType.FINDPASSWORD.name
}
