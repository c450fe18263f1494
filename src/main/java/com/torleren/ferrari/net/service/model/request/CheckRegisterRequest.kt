package com.torleren.ferrari.net.service.model.request

/**
 * 查询邮箱是否被注册
 */
class CheckRegisterRequest (
        var email : String
) : BasicRequest()
