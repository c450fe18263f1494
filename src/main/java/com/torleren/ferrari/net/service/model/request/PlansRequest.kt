/*
 * Request combining an Int area id with a non-null account email.
 */
package com.torleren.ferrari.net.service.model.request

class PlansRequest(
        var areaId: Int,
        var email: String
) : BasicRequest()
