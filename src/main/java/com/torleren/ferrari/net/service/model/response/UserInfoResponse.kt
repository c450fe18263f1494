/*
 * Extends BasicResponse with an optional obj holding one UserModel value.
 */
package com.torleren.ferrari.net.service.model.response

import com.torleren.ferrari.net.service.model.data.UserModel

class UserInfoResponse : BasicResponse() {
    var obj: UserModel? = null
}
