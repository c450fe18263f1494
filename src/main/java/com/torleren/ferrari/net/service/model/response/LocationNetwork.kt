/*
 * Parcelable holding a location's name, logo, optional product id and optional Operator list; the
 * two nullable non-string fields are preceded by an int marker so the reader can tell null from a
 * value.
 */
package com.torleren.ferrari.net.service.model.response

import android.os.Parcel
import android.os.Parcelable

data class LocationNetwork(val locationName: String?, val locationLogo: String?,
                           val productId: Int?, val operatorList: List<Operator>?) : Parcelable{
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest){
        writeString(locationName)
        writeString(locationLogo)
        // Writes 0 for null, or 1 then the id, so id 0 is written as 1, 0 and stays distinct from
        // null.
        if (productId == null) writeInt(0)
        else{writeInt(1); writeInt(productId)}
        if (operatorList == null) writeInt(0)
        else {
            // Writes the marker, the size, then each Operator; two operators give 1, 2, then both
            // Operators' data.
            writeInt(1); writeInt(operatorList.size)
            operatorList.forEach {it.writeToParcel(dest, flags) }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LocationNetwork> = object : Parcelable.Creator<LocationNetwork> {
            // Reads fields in write order; a marker of 0 yields null, otherwise the id or the
            // sized list follows.
            override fun createFromParcel(source: Parcel): LocationNetwork = LocationNetwork(
                    source.readString(),
                    source.readString(),
                    if (source.readInt() == 0) null else source.readInt(),
                    if (source.readInt() == 0) null else mutableListOf<Operator>().also{
                        val size = source.readInt()
                        for (i in 0 until size) it.add(Operator.CREATOR.createFromParcel(source))
                    }
            )
            override fun newArray(size: Int): Array<LocationNetwork?> = arrayOfNulls(size)
        }
    }
}
