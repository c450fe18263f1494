/*
 * Transaction query filters for a time range, paging and bizType; all are nullable and start
 * unset.
 */
package com.torleren.ferrari.net.service.model.request

class TransactionsRequest: BasicRequest() {
    var beginTime: Long? = null
    var endTime: Long? = null
    var pageNum: Int? = null
    var pageSize: Int? = null

    var bizType: String? = null
}
