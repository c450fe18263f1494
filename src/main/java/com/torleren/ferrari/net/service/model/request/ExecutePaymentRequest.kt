/*
 * Request body for executing a payment; every field may be null except payMethod, an Int that
 * callers must always supply.
 */
package com.torleren.ferrari.net.service.model.request

import com.torleren.ferrari.net.service.model.data.CreditCardInfoModel

class ExecutePaymentRequest(
        var email: String?,
        var orderId: String?,
        var paymentInfo: String?,
        var payMethod: Int,
        var creditCardInfo: CreditCardInfoModel?,
        var payOrderNo: String?,
        var amount: Int?
) : BasicRequest()
