/*
 * Holds a data package's name, id, Long volume, day count, price, formatted price, currency and
 * recommendation, all nullable, plus isSelect starting false.
 */
package com.torleren.ferrari.net.service.model.response

class DataModel {
    var name: String? = null
    var packageId: Int? = null
    var dataVolume: Long? = null
    var dayCount: Int? = null
    var price: Int? = null
    var priceFormatter: String? = null
    var currencyCode: String? = null
    var recommend: Int? = null
    var recommendDesc: String? = null
    var isSelect: Boolean = false
}
