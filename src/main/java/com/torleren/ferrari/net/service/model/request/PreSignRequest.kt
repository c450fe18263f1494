/*
 * Request with eight non-null fields, where orderId is an Int, unlike the String orderId in the
 * other requests here.
 */
package com.torleren.ferrari.net.service.model.request

class PreSignRequest(
        var email: String,
        var imei: String,
        var orderId: Int,
        var amount: Int,
        var dataPlanVolumeId: Int,
        var dayId: Int,
        var payMethod: Int,
        var sourceType: Int
) : BasicRequest()
