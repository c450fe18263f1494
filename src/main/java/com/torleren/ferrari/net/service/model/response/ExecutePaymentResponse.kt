/*
 * Extends BasicResponse with obj, a nullable ExecutePaymentModel, null until set.
 */
package com.torleren.ferrari.net.service.model.response

import com.torleren.ferrari.net.service.model.data.ExecutePaymentModel

class ExecutePaymentResponse : BasicResponse() {
    var obj: ExecutePaymentModel? = null
}
