package com.torleren.ferrari.net.service.model.request

import app.security.PasswordEncoder

/**
 * Encoded once at construction, and val stops the encoded values from being reassigned.
 */
class UpdatePwdRequest(var email: String, oldPassword: String, newPassword : String): BasicRequest() {
    val oldPassword = PasswordEncoder.encode(oldPassword)
    val newPassword = PasswordEncoder.encode(newPassword)
}
