/*
 * Holds the text details of a package: network, operator, coverage and activation notes, plus a
 * list of area networks.
 */
package com.torleren.ferrari.net.service.model.data

class PlanPackageDescriptionModel : BaseModel() {
    var apn: String? = null
    var network: String? = null
    var localOperator: String? = null
    var useMethod: String? = null
    var coverageArea: String? = null
    var activate: String? = null
    var areaNetworkList: List<AreaNetwork>? = null

    /**
     * The areaNetworkList part prints through the list's own toString, so how it looks depends on
     * AreaNetwork's toString.
     */
    override fun toString(): String {
        return "PlanPackageDescriptionModel(apn=$apn, network=$network, localOperator=$localOperator, useMethod=$useMethod, coverageArea=$coverageArea, activate=$activate, areaNetworkList=$areaNetworkList)"
    }

}
