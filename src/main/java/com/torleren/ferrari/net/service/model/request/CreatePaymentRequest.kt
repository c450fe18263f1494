/*
 * Payment request in which only amount and payMethod are non-null Ints. The email, IMEI, plan,
 * package, promotion and order fields may all be null, and the BasicRequest fields are inherited.
 */
package com.torleren.ferrari.net.service.model.request

class CreatePaymentRequest (
        var email: String?,
        var imei : String?,       //设备IMEI
        var amount: Int,
        var dayVolumeId: Int?,
        var dayId: Int?,
        var payMethod : Int,
        var packageId: Int?,      //资源包id
        var promotionId: Int?,      //优惠券id
        var orderNo: String?            //支付的订单号
) : BasicRequest()
