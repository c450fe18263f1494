/*
 * Request by email in which currencyCode defaults to USD and bizType to null unless reassigned.
 */
package com.torleren.ferrari.net.service.model.request

class PaymentMethodRequest(
        var email: String
) : BasicRequest() {
    var currencyCode: String? = "USD"
    var bizType: String? = null
}
