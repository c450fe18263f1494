/*
 * Parcelable pair of logo URLs for an area, written and read as two strings.
 */
package com.torleren.ferrari.net.service.model.data

import android.os.Parcel
import android.os.Parcelable

class AreaLogoModel() : BaseModel(), Parcelable {
    var iphoneLogoUrl: String? = null
    var backgroundLogoUrl: String? = null

    /**
     * Reads the fields in the same order writeToParcel writes them; swapping either order would
     * exchange the two URLs.
     */
    constructor(parcel: Parcel) : this() {
        iphoneLogoUrl = parcel.readString()
        backgroundLogoUrl = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(iphoneLogoUrl)
        parcel.writeString(backgroundLogoUrl)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AreaLogoModel> {
        override fun createFromParcel(parcel: Parcel): AreaLogoModel {
            return AreaLogoModel(parcel)
        }

        override fun newArray(size: Int): Array<AreaLogoModel?> {
            return arrayOfNulls(size)
        }
    }
}
