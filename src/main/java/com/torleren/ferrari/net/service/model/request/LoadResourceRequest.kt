/*
 * Pairs a non-null email with a non-null order id in one request body.
 */
package com.torleren.ferrari.net.service.model.request

class LoadResourceRequest(
        var email: String,
        var orderId: String
) : BasicRequest()
