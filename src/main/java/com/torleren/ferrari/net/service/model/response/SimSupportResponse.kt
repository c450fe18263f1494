/*
 * Extends BasicResponse with an optional obj holding one SimSupportModel value.
 */
package com.torleren.ferrari.net.service.model.response

import com.torleren.ferrari.net.service.model.data.SimSupportModel

class SimSupportResponse : BasicResponse() {
    var obj: SimSupportModel? = null
}
