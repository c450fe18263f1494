/*
 * Extends BasicResponse with an optional obj holding a single OrderModel.
 */
package com.torleren.ferrari.net.service.model.response

import com.torleren.ferrari.net.service.model.data.OrderModel

class OrderResponse : BasicResponse() {
    var obj: OrderModel? = null
}
