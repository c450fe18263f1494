/*
 * Mutable record of one transaction's amounts, balance, currency, timestamps, identifiers and
 * extra data, with every field nullable and defaulting to null.
 */
package com.torleren.ferrari.net.service.model.response

/**
 * No equals or toString is generated, since this is a plain class rather than a data class.
 */
class Transaction(
        var bizType: String? = null,
        var balance: Long? = null,
        var amount: Long? = null,
        var currencyCode: String? = null,
        var icon: String? = null,
        var remark: String? = null,
        var createTime: Long? = null,
        var transactionId: Long? = null,
        var subBizType: String? = null,
        var subBizId: String? = null,
        var bizId: String? = null,
        var balanceFormatter: String? = null,
        var amountFormatter: String? = null,
        var ext:ExtModel? = null
)
