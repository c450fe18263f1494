/*
 * Update request; both passwords are stored read-only in their JsonUtil.toJson form.
 */
package com.torleren.ferrari.net.service.model.request

import app.util2.JsonUtil

class UpdatePwdRequest(var email: String, oldPassword: String, newPassword : String): BasicRequest() {
    val oldPassword = JsonUtil.toJson(oldPassword)
    val newPassword = JsonUtil.toJson(newPassword)
}
