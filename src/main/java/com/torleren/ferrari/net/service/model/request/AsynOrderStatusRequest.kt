/*
 * Request with a nullable email and order id, on top of the shared BasicRequest fields.
 */
package com.torleren.ferrari.net.service.model.request

class AsynOrderStatusRequest(
        var email: String?,
        var orderId : String?
) : BasicRequest(){
    /**
     * This is not a constructor parameter, so it stays null unless it is assigned after
     * construction.
     */
    var payOrderNo: String? = null
}
