/*
 * Request carrying a single Int dataPlanId and nothing else of its own.
 */
package com.torleren.ferrari.net.service.model.request

class PlanRequest(
    var dataPlanId: Int
) : BasicRequest()
