/*
 * Extends BasicResponse with an optional obj list of PlanModel entries.
 */
package com.torleren.ferrari.net.service.model.response

import com.torleren.ferrari.net.service.model.data.PlanModel

class SearchLocaleResponse : BasicResponse() {
    var obj: ArrayList<PlanModel>? = null
}
