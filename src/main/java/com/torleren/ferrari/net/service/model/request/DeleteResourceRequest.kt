package com.torleren.ferrari.net.service.model.request

/**
 * 删除用户卡片
 */
class DeleteResourceRequest(
        var email: String,
        var orderId : String
) : BasicRequest()
