/*
 * Request carrying only a non-null order id string of its own.
 */
package com.torleren.ferrari.net.service.model.request

class PlanWithOrderRequest(
    var orderId: String
) : BasicRequest()
