/*
 * Mutable holder of bizId, redeemType and integer redeemValue, all default null.
 */
package com.torleren.ferrari.net.service.model.response

class Redeem(
        var bizId: String? = null,
        var redeemType: String? = null,
        var redeemValue: Int? = null
)
