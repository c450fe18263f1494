/*
 * Extends BasicResponse with obj, a nullable CreatePaymentModel, null until set.
 */
package com.torleren.ferrari.net.service.model.response

import com.torleren.ferrari.net.service.model.data.CreatePaymentModel

class CreatePaymentResponse : BasicResponse() {
    var obj: CreatePaymentModel? = null
}
