/*
 * Request body carrying the redeem code the user submits.
 */
package com.torleren.ferrari.net.service.model.request

class SubmitRedeemRequest : BasicRequest() {
    var code: String? = null
}
