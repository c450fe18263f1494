/*
 * Extends BasicResponse with an optional list of OrderModel; toString prints only that list.
 */
package com.torleren.ferrari.net.service.model.response

import com.torleren.ferrari.net.service.model.data.OrderModel

class OrdersResponse : BasicResponse() {
    var obj: List<OrderModel>? = null

    override fun toString(): String {
        return "OrdersResponse(obj=$obj)"
    }
}
