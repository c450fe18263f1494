/*
 * Extends BasicResponse with an optional obj holding one Redeem record.
 */
package com.torleren.ferrari.net.service.model.response

class SubmitRedeemResponse : BasicResponse() {
    var obj: Redeem? = null
}
