/*
 * Groups the data plans offered in one area, named by areaId and areaName.
 */
package com.torleren.ferrari.net.service.model.data

class PlanWithAreaModel : BaseModel() {
    var areaId: Int = 0
    var areaName: String? = null
    var dataPlan: List<PlanModel>? = null
}
