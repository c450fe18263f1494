/*
 * Login request body in which the token, device and user-id fields stay null until they are set
 * after construction.
 */
package com.torleren.ferrari.net.service.model.request

import app.util2.JsonUtil

class LoginRequest(
        var emailH5: String,
        var email: String,
        password: String?,
        var loginType: String
) : BasicRequest() {

    /**
     * The password is kept as JsonUtil.toJson output instead of the raw text, while a null
     * password stays null.
     */
    var password: String? = if (password == null) null else JsonUtil.toJson(password)

    var idToken: String? = null
    var fbUserId: String? = null
    var deviceToken: String? = null
}
