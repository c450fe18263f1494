/*
 * Groups the price options under one data volume. Its id reads from dayVolumeId in either
 * capitalization.
 */
package com.torleren.ferrari.net.service.model.data

import com.google.gson.annotations.SerializedName

class PlanVolumeModel : BaseModel() {
    @SerializedName(value = "dayVolumeId", alternate = ["DayVolumeId"])
    var id: Int? = null
    var packageVolume: Long? = null
    var packages: List<PlanPriceModel>? = null
}
