/*
 * Holds one package: its ids, day count, current and original price, and nested description. Every
 * field may be null.
 */
package com.torleren.ferrari.net.service.model.data

class PlanPackageModel : BaseModel() {
    var packageId: Int? = null
    var dayId: Int? = null
    var day: Int? = null
    var price: Int? = null
    var originalPrice: Int? = null
    var packageDescription: PlanPackageDescriptionModel? = null
}
