/*
 * Holds one data plan with its network details and price options. Each field that Gson reads under
 * a different key accepts that key with a lowercase or a capitalized first letter.
 */
package com.torleren.ferrari.net.service.model.data

import com.google.gson.annotations.SerializedName

class PlanModel: BaseModel() {
    var activate: String? = null
    var apn: String? = null
    var coverageArea: String? = null
    @SerializedName(value = "dayVolumeId", alternate = ["DayVolumeId"])
    var id: Int = 0
    var localOperator: String? = null
    @SerializedName(value = "backgroundImageUrl", alternate = ["BackgroundImageUrl"])
    var imageUrl: String? = null
    var network: String? = null
    /**
     * The JSON key is dayVolumeprice, but each entry is parsed as a PlanPriceModel.
     */
    @SerializedName(value = "dayVolumeprice", alternate = ["DayVolumeprice"])
    var prices: List<PlanPriceModel>? = null
    var useMethod: String? = null
    @SerializedName(value = "dataPlanVolume", alternate = ["DataPlanVolume"])
    var volume: Int = 0
}
