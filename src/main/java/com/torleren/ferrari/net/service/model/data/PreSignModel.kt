/*
 * Carries an order's id, number, currency name and request string from a response.
 */
package com.torleren.ferrari.net.service.model.data

class PreSignModel: BaseModel() {
    var currencyName: String? = null

    var orderId: Int = 0
    var orderNo: String? = null
    var requestStr: String? = null
}
