/*
 * Extends BasicResponse with obj, a nullable ArrayList of CreditPlanModel entries.
 */
package com.torleren.ferrari.net.service.model.response

class CreditPlanResponse : BasicResponse() {
    var obj: ArrayList<CreditPlanModel>? = null
}
