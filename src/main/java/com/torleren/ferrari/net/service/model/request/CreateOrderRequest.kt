/*
 * Order-creation request whose plan id, start time, day count and source type are all non-null,
 * plus the BasicRequest fields.
 */
package com.torleren.ferrari.net.service.model.request

class CreateOrderRequest(
        var email: String,
        var dataPlanId: Int,
        var startTime: Long,
        var dayCount: Int,
        var sourceType: Int
) : BasicRequest()
