/*
 * Extends BasicResponse with an optional obj holding one UpdateAppVersionModel value.
 */
package com.torleren.ferrari.net.service.model.response

import com.torleren.ferrari.net.service.model.data.UpdateAppVersionModel

class UpdateAppVersionResponse : BasicResponse() {
    var obj: UpdateAppVersionModel? = null
}
