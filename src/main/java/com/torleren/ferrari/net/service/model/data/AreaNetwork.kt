/*
 * Serializable area with its logo, name and operator list.
 */
package com.torleren.ferrari.net.service.model.data

import java.io.Serializable

class AreaNetwork : BaseModel(), Serializable {
    var areaLogo: String? = null
    var areaName: String? = null
    var operatorList: List<Operator>? = null
}
