package com.torleren.ferrari.net.service.model.request

/**
 * 反馈
 */
class CollectFeedbackRequest(
        var email: String,
        var feedback: String
) : BasicRequest()
