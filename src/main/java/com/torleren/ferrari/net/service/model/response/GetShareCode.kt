/*
 * Holds one nullable shareCode string, null until set.
 */
package com.torleren.ferrari.net.service.model.response

class GetShareCode {
    var shareCode: String? = null
}
