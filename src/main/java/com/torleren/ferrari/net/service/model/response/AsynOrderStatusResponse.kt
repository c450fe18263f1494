/*
 * Extends BasicResponse with obj, one nullable AsynOrderStatusModel, null until set.
 */
package com.torleren.ferrari.net.service.model.response

import com.torleren.ferrari.net.service.model.data.AsynOrderStatusModel

class AsynOrderStatusResponse : BasicResponse() {
    var obj: AsynOrderStatusModel? = null
}
