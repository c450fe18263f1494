/*
 * Parcelable holder of a location id, operator name and network type, written and read field by
 * field in one fixed order.
 */
package com.torleren.ferrari.net.service.model.response

import android.os.Parcel
import android.os.Parcelable

data class Operator(val locationId: Int?, val operatorName: String?, val networkType: String?) :
        Parcelable {

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        // A presence flag precedes the optional location id
        if (locationId == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(locationId)
        }
        out.writeString(operatorName)
        out.writeString(networkType)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<Operator> = object : Parcelable.Creator<Operator> {
            // Mirrors writeToParcel's order: a flag of 0 yields a null id without a second read,
            // while flag 1 then 5 yields id 5.
            override fun createFromParcel(input: Parcel) = Operator(
                    if (input.readInt() == 0) null else input.readInt(),
                    input.readString(),
                    input.readString())

            override fun newArray(size: Int) = arrayOfNulls<Operator?>(size)
        }
    }
}
