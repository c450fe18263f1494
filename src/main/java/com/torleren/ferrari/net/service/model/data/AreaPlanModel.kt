/*
 * Plan name with the list of volumes it offers.
 */
package com.torleren.ferrari.net.service.model.data

class AreaPlanModel : BaseModel() {
    var name: String? = null
    var volumes: List<PlanVolumeModel>? = null
}
