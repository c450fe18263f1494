/*
 * Describes one price option of a plan, filled from JSON and passable between Android components
 * as a Parcelable. writeToParcel and the Parcel constructor must keep the same field order, since
 * a parcel carries values without names. packageDescription is not written, so a copy rebuilt from
 * a parcel has it null.
 */
package com.torleren.ferrari.net.service.model.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class PlanPriceModel constructor() :BaseModel(), Parcelable{

    /**
     * Read from dayId in either capitalization, and stored as id.
     */
    @SerializedName(value = "dayId", alternate = ["DayId"])
    var id: Int = 0
    var promotionId: Int = 0
    var day: Int = 0
    var price: Int = 0
    var originalPrice: Int = 0
    var packageId: Int? = null
    var promotionTag: String? = null

    var packageDescription: PlanPackageDescriptionModel? = null

    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        promotionId = parcel.readInt()
        day = parcel.readInt()
        price = parcel.readInt()
        originalPrice = parcel.readInt()
        // readValue pairs with writeValue so that a null packageId comes back as null. The safe
        // cast also gives null if the stored value is not an Int.
        packageId = parcel.readValue(Int::class.java.classLoader) as? Int
        promotionTag = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(promotionId)
        parcel.writeInt(day)
        parcel.writeInt(price)
        parcel.writeInt(originalPrice)
        parcel.writeValue(packageId)
        parcel.writeString(promotionTag)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR, which is the field name Android looks up to rebuild this
     * class from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<PlanPriceModel> {
        override fun createFromParcel(parcel: Parcel): PlanPriceModel {
            return PlanPriceModel(parcel)
        }

        override fun newArray(size: Int): Array<PlanPriceModel?> {
            return arrayOfNulls(size)
        }
    }
}
