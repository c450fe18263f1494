package com.torleren.ferrari.net.service.model.data

import m9.c_2

/**
 * Plan entry as held in PlanWithAreaModel.dataPlan. Missing id and volume stay 0, and missing
 * strings stay null.
 */
class PlanModel: BaseModel() {
    var activate: String? = null
    var apn: String? = null
    var coverageArea: String? = null
    @c_2(value = "dayVolumeId", alternate = ["DayVolumeId"])
    var id: Int = 0
    var localOperator: String? = null
    @c_2(value = "backgroundImageUrl", alternate = ["BackgroundImageUrl"])
    var imageUrl: String? = null
    var network: String? = null
    @c_2(value = "dayVolumeprice", alternate = ["DayVolumeprice"])
    var prices: List<PlanPriceModel>? = null
    var useMethod: String? = null
    @c_2(value = "dataPlanVolume", alternate = ["DataPlanVolume"])
    var volume: Int = 0
}
