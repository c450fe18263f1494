/*
 * Describes one continent and its nested area list, and can be filled from JSON or copied through
 * an Android Parcel. The Parcel constructor reads fields in exactly the order writeToParcel writes
 * them: id, name, crossRegional, then areas.
 */
package com.torleren.ferrari.net.service.model.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class LocaleModel : BaseModel, Parcelable {
    /**
     * The alternate name lets Gson accept both "continentId" and "ContinentId" keys; name works
     * the same way.
     */
    @SerializedName(value = "continentId", alternate = arrayOf("ContinentId"))
    var id = 0

    @SerializedName(value = "continentName", alternate = arrayOf("ContinentName"))
    var name: String? = null
    var crossRegional: Boolean? = null

    var areas: List<AreaModel>? = null

    constructor()

    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        name = parcel.readString()
        // writeValue and readValue carry a type tag with the value, so a null crossRegional comes
        // back as null rather than false.
        crossRegional = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        // AreaModel's companion serves as the Creator, and a null list written by writeTypedList
        // comes back as null.
        areas = parcel.createTypedArrayList(AreaModel)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeValue(crossRegional)
        parcel.writeTypedList(areas)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LocaleModel> {
        override fun createFromParcel(parcel: Parcel): LocaleModel {
            return LocaleModel(parcel)
        }

        override fun newArray(size: Int): Array<LocaleModel?> {
            return arrayOfNulls(size)
        }
    }

}
