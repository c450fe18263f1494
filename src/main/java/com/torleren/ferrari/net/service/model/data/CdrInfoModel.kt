/*
 * Parcelable usage record: bytes used and upload time, both as longs.
 */
package com.torleren.ferrari.net.service.model.data

import android.os.Parcel
import android.os.Parcelable

class CdrInfoModel() : BaseModel(), Parcelable {
    var total: Long = 0 // 已用流量, 字节
    var loadTime: Long = 0 // 上传时间

    /**
     * Reads the two longs in the order writeToParcel writes them, total first, then loadTime; a
     * change to one order must be made to the other.
     */
    constructor(parcel: Parcel) : this() {
        total = parcel.readLong()
        loadTime = parcel.readLong()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(total)
        parcel.writeLong(loadTime)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CdrInfoModel> {
        override fun createFromParcel(parcel: Parcel): CdrInfoModel {
            return CdrInfoModel(parcel)
        }

        override fun newArray(size: Int): Array<CdrInfoModel?> {
            return arrayOfNulls(size)
        }
    }
}
