/*
 * Extends BasicResponse with an optional obj holding one AreaPlanModel value.
 */
package com.torleren.ferrari.net.service.model.response

import com.torleren.ferrari.net.service.model.data.AreaPlanModel

class PlansResponse : BasicResponse() {
    var obj: AreaPlanModel? = null
}
