/*
 * Carries two Order lists, valid and invalid, as a Parcelable, writing each list as a count
 * followed by each Order's own parcel data.
 */
package com.torleren.ferrari.net.service.model.response

import android.os.Parcel
import android.os.Parcelable

data class ECardDataResponse(val validList: List<Order>, val invalidList: List<Order>) : Parcelable{
    override fun describeContents() = 0

    /**
     * The count before each list tells createFromParcel how many Orders to read before the next
     * list begins.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest){
        writeInt(validList.size)
        validList.forEach { it.writeToParcel(dest, flags) }
        writeInt(invalidList.size)
        invalidList.forEach { it.writeToParcel(dest, flags) }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ECardDataResponse> = object : Parcelable.Creator<ECardDataResponse> {
            // Reads in write order; for example sizes 2 and 0 are read as int 2, two Orders, then
            // int 0 and an empty second list.
            override fun createFromParcel(source: Parcel): ECardDataResponse{
                val validCount = source.readInt()
                val validList = ArrayList<Order>(validCount)
                for (i in 0 until validCount) validList.add(Order.CREATOR.createFromParcel(source))
                val invalidCount = source.readInt()
                val invalidList = ArrayList<Order>(invalidCount)
                for (i in 0 until invalidCount) invalidList.add(Order.CREATOR.createFromParcel(source))
                return ECardDataResponse(validList, invalidList)
            }
            override fun newArray(size: Int): Array<ECardDataResponse?> = arrayOfNulls(size)
        }
    }
}
