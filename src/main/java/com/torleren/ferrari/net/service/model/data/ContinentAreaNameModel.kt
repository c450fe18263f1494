/*
 * A continent name grouped with the areas listed under it.
 */
package com.torleren.ferrari.net.service.model.data

class ContinentAreaNameModel : BaseModel() {
    var continentName: String? = null
    var areaModels: List<AreaModel>? = null
}
