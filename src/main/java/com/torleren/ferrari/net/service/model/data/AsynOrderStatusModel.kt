package com.torleren.ferrari.net.service.model.data

class AsynOrderStatusModel : BaseModel() {
    var payStatus: String? = null // PAID, NONPAY, NO_PAY
}
