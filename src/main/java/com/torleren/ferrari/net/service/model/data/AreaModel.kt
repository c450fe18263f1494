/*
 * Parcelable area with its logo, lowest price and flags, which travels between screens in a
 * Parcel.
 */
package com.torleren.ferrari.net.service.model.data

import android.os.Parcel
import android.os.Parcelable

class AreaModel() : BaseModel(), Parcelable {
    var id: Int = 0
    var name: String? = null
    var areaLogo: AreaLogoModel? = null
    var floorPrice: Int = 0 // 最低价格
    var isTop: Boolean = false
    var crossRegional: Boolean? = null
    var multiAreaCountry: String? = null

    /**
     * Reads the fields in exactly the order writeToParcel writes them; any field added to one side
     * must be added at the same spot on the other.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        name = parcel.readString()
        areaLogo = parcel.readParcelable(AreaLogoModel::class.java.classLoader)
        floorPrice = parcel.readInt()
        // isTop travels as a single byte, 1 for true and 0 for false.
        isTop = parcel.readByte() != 0.toByte()
        // writeValue and readValue carry a null crossRegional through intact, which a plain byte
        // could not.
        crossRegional = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        multiAreaCountry = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeParcelable(areaLogo, flags)
        parcel.writeInt(floorPrice)
        parcel.writeByte(if (isTop) 1 else 0)
        parcel.writeValue(crossRegional)
        parcel.writeString(multiAreaCountry)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AreaModel> {
        override fun createFromParcel(parcel: Parcel): AreaModel {
            return AreaModel(parcel)
        }

        override fun newArray(size: Int): Array<AreaModel?> {
            return arrayOfNulls(size)
        }
    }
}
