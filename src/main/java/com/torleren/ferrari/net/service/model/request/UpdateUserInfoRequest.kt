/*
 * Profile update body in which every field is nullable except balanceFormatter. Gson writes locale
 * under the name country and, when parsing, also accepts Country.
 */
package com.torleren.ferrari.net.service.model.request

import com.google.gson.annotations.SerializedName

class UpdateUserInfoRequest(
        var email: String?,
        var nickName: String?,
        @SerializedName(value = "country", alternate = ["Country"])
        var locale: String?,
        var continent: String?,
        var address: String?,
        var balance: Int?,
        var balanceFormatter: String,
        var enterpriseName: String?,
        var userType: String? = null
) : BasicRequest()
