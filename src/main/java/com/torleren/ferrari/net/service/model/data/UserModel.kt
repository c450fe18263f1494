/*
 * Holds a user's profile and account details. The user can be built empty or from the five profile
 * fields.
 */
package com.torleren.ferrari.net.service.model.data

import com.google.gson.annotations.SerializedName

class UserModel : BaseModel {
    /**
     * The profile strings start as empty strings, not null. The account fields below them start as
     * null.
     */
    var email: String? = ""
    var nickName: String? = ""

    /**
     * Stored as locale but read from the country key, in either capitalization.
     */
    @SerializedName(value = "country", alternate = ["Country"])
    var locale: String? = ""
    var continent: String? = ""
    var address: String? = ""

    var balance: Int? = null
    var balanceFormatter: String? = null
    var currencyCode: String? = null
    var enterpriseName: String? = null
    var shareCode: String? = null
    var userType: String? = null

    constructor() : super()

    /**
     * Sets only the five profile fields. balance and the other account fields stay null.
     */
    constructor(email: String?, nickName: String?, locale: String?, continent: String?, address: String?) : super() {
        this.email = email
        this.nickName = nickName
        this.locale = locale
        this.continent = continent
        this.address = address
    }
}
