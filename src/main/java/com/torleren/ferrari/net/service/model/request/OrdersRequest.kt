/*
 * Request by email with an optional order status filter.
 */
package com.torleren.ferrari.net.service.model.request

class OrdersRequest(
        var email: String,
        var orderStatus: String?
) : BasicRequest() {

    /**
     * The single-argument form leaves orderStatus null.
     */
    constructor(email: String) : this(email, null)
}
