/*
 * Extends BasicResponse with an optional obj holding one PreSignModel value.
 */
package com.torleren.ferrari.net.service.model.response

import com.torleren.ferrari.net.service.model.data.PreSignModel

class PreSignResponse : BasicResponse() {
    var obj: PreSignModel? = null
}
