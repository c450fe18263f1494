package com.torleren.ferrari.net.service.model.request

/**
 * 获取用户卡片
 */
class CardRequest(
        var email: String,
        var orderId : Int
) : BasicRequest()
