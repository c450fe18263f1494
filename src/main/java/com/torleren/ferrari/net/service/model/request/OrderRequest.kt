/*
 * Request body pairing a non-null email with a non-null order id.
 */
package com.torleren.ferrari.net.service.model.request

class OrderRequest(
        var email: String,
        var orderId: String
) : BasicRequest()
