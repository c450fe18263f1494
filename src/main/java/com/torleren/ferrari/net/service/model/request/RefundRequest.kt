/*
 * Refund request for an order by email; the reason defaults to null.
 */
package com.torleren.ferrari.net.service.model.request

class RefundRequest(
    var email: String, var orderId: String, var refundReason: String? = null): BasicRequest()
