/*
 * Records one top-up order with its volume, day count, price, creation time and display price, and
 * can be passed between Android components as a Parcelable. Every field is nullable. writeToParcel
 * and the Parcel constructor must list the fields in the same order, since a parcel carries no
 * names.
 */
package com.torleren.ferrari.net.service.model.data

import android.os.Parcel
import android.os.Parcelable

class TopUpModel() : Parcelable {
    var orderNo: String? = null
    var dataVolume: Int? = null
    var dayCount: Int? = null
    var dataPlanType: Int? = null
    var price: Int? = null
    var createTime: Long? = null
    var priceFormatter: String? = null
    var currencyCode: String? = null
    var type: String? = null

    /**
     * Strings use readString and numbers use readValue, so a nullable Int or Long comes back as
     * null when null was written. A new field must be added at the same position both here and in
     * writeToParcel, or every later field reads the wrong value.
     */
    constructor(parcel: Parcel) : this() {
        orderNo = parcel.readString()
        dataVolume = parcel.readValue(Int::class.java.classLoader) as? Int
        dayCount = parcel.readValue(Int::class.java.classLoader) as? Int
        dataPlanType = parcel.readValue(Int::class.java.classLoader) as? Int
        price = parcel.readValue(Int::class.java.classLoader) as? Int
        // The Long goes through the same boxed readValue path. The safe cast gives null instead of
        // throwing if the stored value has another type.
        createTime = parcel.readValue(Long::class.java.classLoader) as? Long
        priceFormatter = parcel.readString()
        currencyCode = parcel.readString()
        type = parcel.readString()
    }

    /**
     * Prints every field in declaration order, which is also the parcel order.
     */
    override fun toString(): String {
        return "TopUpModel(orderNo=$orderNo, dataVolume=$dataVolume, dayCount=$dayCount, dataPlanType=$dataPlanType, price=$price, createTime=$createTime, priceFormatter=$priceFormatter, currencyCode=$currencyCode, type=$type)"
    }


    /**
     * writeValue keeps the type with each boxed number, so readValue can restore it, nulls
     * included.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(orderNo)
        parcel.writeValue(dataVolume)
        parcel.writeValue(dayCount)
        parcel.writeValue(dataPlanType)
        parcel.writeValue(price)
        parcel.writeValue(createTime)
        parcel.writeString(priceFormatter)
        parcel.writeString(currencyCode)
        parcel.writeString(type)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TopUpModel> {
        override fun createFromParcel(parcel: Parcel): TopUpModel {
            return TopUpModel(parcel)
        }

        override fun newArray(size: Int): Array<TopUpModel?> {
            return arrayOfNulls(size)
        }
    }
}
