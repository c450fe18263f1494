/*
 * Holds an aesKey with its request id, cid and timing values. Each numeric field stays -1 when it
 * is not set.
 */
package com.torleren.ferrari.net.service.model.data

class UpdateKeyModel : BaseModel() {
    var aesKey: String? = null
    var requestId: String? = null
    var expiredTime: Long = -1
    var serverTime: Long = -1
    var expiredSecond: Int = -1
    var cid:String? = null
}
