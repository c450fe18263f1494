/*
 * Extends BasicResponse with obj, a nullable Promotion, null until set.
 */
package com.torleren.ferrari.net.service.model.response

class GetPromotionResponse : BasicResponse() {
    var obj: Promotion? = null
}
