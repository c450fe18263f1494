/*
 * Holds a network type and an operator name; Serializable so it can travel as a serialized object.
 */
package com.torleren.ferrari.net.service.model.data

import java.io.Serializable

class Operator : BaseModel(), Serializable {
    var networkType: String? = null
    var operatorName: String? = null
}
