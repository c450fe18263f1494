package com.torleren.ferrari.net.service.model.request

import app.security.PasswordEncoder

/**
 * Both passwords are encoded at construction, and the raw values are never kept as properties.
 */
class ResetPwdRequest(var email: String, oldPassword: String, newPassword: String): BasicRequest() {
    var oldPassword = PasswordEncoder.encode(oldPassword)
    var newPassword = PasswordEncoder.encode(newPassword)
}
