/*
 * Declares two verification code kinds, REGISTER and FINDPASSWORD, as plain constants.
 */
package com.torleren.ferrari.net.service.model.enums

enum class VerificationCodeType {
    REGISTER,
    FINDPASSWORD
}
