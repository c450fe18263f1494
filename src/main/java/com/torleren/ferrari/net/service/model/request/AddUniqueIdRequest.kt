package com.torleren.ferrari.net.service.model.request

import java.io.Serializable

/**
 * 请求参数
 */

data class AddUniqueIdRequest(
        var uniqueDeviceId: String,
        var orderNo: String

) : Serializable
