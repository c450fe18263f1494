/*
 * Request with a currency code and an order number, plus the common BasicRequest fields.
 */
package com.torleren.ferrari.net.service.model.request

class DataListRequest(
        var currencyCode: String,
        var orderNo: String
) : BasicRequest()
