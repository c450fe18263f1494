/*
 * Mutable holder for the fields of a payment-creation result; every field is a nullable String
 * that stays null until set.
 */
package com.torleren.ferrari.net.service.model.data

/**
 * Create payment model.
 */
class CreatePaymentModel : BaseModel() {
    var orderId: String? = null
    var payOrderNo: String? = null
    var token: String? = null
    var status: String? = null
    var currency: String? = null
    var goods: String? = null
    var next: String? = null
    var currencyName: String? = null
}
