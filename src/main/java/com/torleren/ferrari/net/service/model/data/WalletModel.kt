/*
 * Holds a user's wallet: balance, currency and a credit payment flag. It can be passed between
 * Android components as a Parcelable. writeToParcel and the Parcel constructor must list the
 * fields in the same order, because the values are read back by position alone.
 */
package com.torleren.ferrari.net.service.model.data

import android.os.Parcel
import android.os.Parcelable

class WalletModel() : Parcelable {
    var currencyCode: String? = null
    var balance: Int? = null
    var currencyId: Int? = null
    var symbol: String? = null
    var balanceFormatter: String? = null
    var userId: Int? = null
    var rightUserCreditPayment: Boolean? = null

    /**
     * Nullable Int and Boolean fields use readValue so that a null written by writeValue comes
     * back as null. The strings use readString, which likewise keeps null.
     */
    constructor(parcel: Parcel) : this() {
        currencyCode = parcel.readString()
        balance = parcel.readValue(Int::class.java.classLoader) as? Int
        currencyId = parcel.readValue(Int::class.java.classLoader) as? Int
        symbol = parcel.readString()
        balanceFormatter = parcel.readString()
        userId = parcel.readValue(Int::class.java.classLoader) as? Int
        // A Boolean goes through readValue and not a primitive read, so all three states (true,
        // false and null) survive the round trip.
        rightUserCreditPayment = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(currencyCode)
        parcel.writeValue(balance)
        parcel.writeValue(currencyId)
        parcel.writeString(symbol)
        parcel.writeString(balanceFormatter)
        parcel.writeValue(userId)
        parcel.writeValue(rightUserCreditPayment)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR, the field Android needs to rebuild a WalletModel from a
     * parcel.
     */
    companion object CREATOR : Parcelable.Creator<WalletModel> {
        override fun createFromParcel(parcel: Parcel): WalletModel {
            return WalletModel(parcel)
        }

        override fun newArray(size: Int): Array<WalletModel?> {
            return arrayOfNulls(size)
        }
    }
}
