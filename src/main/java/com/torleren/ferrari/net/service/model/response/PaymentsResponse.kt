/*
 * Extends BasicResponse with an optional obj list of PaymentsModel entries.
 */
package com.torleren.ferrari.net.service.model.response

import com.torleren.ferrari.net.service.model.data.PaymentsModel

class PaymentsResponse : BasicResponse() {
    var obj: ArrayList<PaymentsModel>? = null
}
