/*
 * Extends BasicResponse with an optional obj list of Transaction records.
 */
package com.torleren.ferrari.net.service.model.response

class TransactionsResponse : BasicResponse() {
    var obj: ArrayList<Transaction>? = null
}
