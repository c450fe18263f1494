/*
 * Request carrying only a currency code, on top of the common BasicRequest fields.
 */
package com.torleren.ferrari.net.service.model.request

class CreditPlanRequest(
        var currencyCode: String
) : BasicRequest()
