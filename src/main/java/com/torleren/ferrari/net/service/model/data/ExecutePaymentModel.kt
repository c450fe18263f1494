/*
 * Holds a payment execution result; status is typed Any, so readers must check its type.
 */
package com.torleren.ferrari.net.service.model.data

/**
 * execute payment model.
 */
class ExecutePaymentModel : BaseModel() {
    var orderId: String? = null
    var status: Any? = null
    var currencyName: String? = null
}
