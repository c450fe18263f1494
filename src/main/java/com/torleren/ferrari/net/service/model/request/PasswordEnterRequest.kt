/*
 * Request carrying an email, a password and a verify code.
 */
package com.torleren.ferrari.net.service.model.request

import app.util2.JsonUtil

class PasswordEnterRequest(
        email: String,
        password: String,
        var verifyCode: String
) : BasicRequest() {
    var email: String = email
    /**
     * Only the password is stored as JsonUtil.toJson output; the email and verifyCode are kept
     * unchanged.
     */
    var password: String = JsonUtil.toJson(password)
}
