/*
 * Holds an order number and an ac string as a Parcelable, writing both as strings and reading them
 * back in that same order.
 */
package com.torleren.ferrari.net.service.model.response

import android.os.Parcel
import android.os.Parcelable

data class AcDataResponse(val pushOrderNo: String, val ac: String): Parcelable{
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest){
        writeString(pushOrderNo)
        writeString(ac)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AcDataResponse> = object : Parcelable.Creator<AcDataResponse> {
            // Reads the strings in the order writeToParcel wrote them; a null string in the parcel
            // throws at the !! assertion.
            override fun createFromParcel(source: Parcel): AcDataResponse = AcDataResponse(
                    source.readString()!!,
                    source.readString()!!
            )
            override fun newArray(size: Int): Array<AcDataResponse?> = arrayOfNulls(size)
        }
    }
}
