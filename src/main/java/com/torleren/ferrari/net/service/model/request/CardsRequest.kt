package com.torleren.ferrari.net.service.model.request

/**
 * 获取用户卡片
 */
class CardsRequest(
        var email: String,
        var imei: String
) : BasicRequest()
