/*
 * Extends BaseModel with a credit package's id, rule name, amount, price, currency and
 * recommendation fields, all nullable, plus a non-null isSelect flag starting false.
 */
package com.torleren.ferrari.net.service.model.response

import com.torleren.ferrari.net.service.model.data.BaseModel

class CreditPlanModel : BaseModel() {
    var packageId: Int? = null
    var ruleName: String? = null
    var amount: Int? = null
    var price: Int? = null
    var currencyCode: String? = null
    var recommend: Int? = null
    var recommendDesc: String? = null
    var currencyId: Int? = null
    var isSelect: Boolean = false
}
