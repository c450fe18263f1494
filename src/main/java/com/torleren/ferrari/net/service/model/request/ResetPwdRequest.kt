/*
 * Reset request; both passwords are kept only in their JsonUtil.toJson form.
 */
package com.torleren.ferrari.net.service.model.request

import app.util2.JsonUtil

class ResetPwdRequest(var email: String, oldPassword: String, newPassword: String): BasicRequest() {
    var oldPassword = JsonUtil.toJson(oldPassword)
    var newPassword = JsonUtil.toJson(newPassword)
}
