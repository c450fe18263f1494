/*
 * Order holds one order's fields, turns its four UTC timestamp strings into local display strings,
 * and carries itself across Android Parcel boundaries. writeToParcel and CREATOR.createFromParcel
 * must handle the fields in exactly the same order and format. Strings are written directly, each
 * nullable number is preceded by an int flag (0 for null, 1 for present), and the location network
 * list is preceded by a flag and its size. Adding, removing or reordering a constructor property
 * needs matching edits in both places, or every later field is read from the wrong position.
 */
package com.torleren.ferrari.net.service.model.response

import android.os.Parcel
import android.os.Parcelable
import app.dialogs.UiUtils

/**
 * Only orderStatus and callEnable are mutable. Because this is a data class, equals, hashCode,
 * copy and toString cover every constructor property, including those two and the whole
 * locationNetworkList.
 */
data class Order(val areaName: String?,
                 val orderNo: String?,
                 var orderStatus: String?,
                 val orderState: String?,
                 val orderTime: String?,
                 val pushOrderTime: String?,
                 val pushOrderNo: String?,
                 val expiredTime: String?,
                 val lastActivationTime: String?,
                 val cancelTime: String?,
                 val activeType: Int?,
                 val orderUsage: Long?,
                 val totalVolume: Long?,
                 val purchaseQuantity: Int?,
                 val language: String?,
                 val dataPlanId: Int?,
                 val productId: Int?,
                 val dataPlanType: String?,
                 val dataPlanName: String?,
                 val duration: Int?,
                 val dataPlanLocation: String?,
                 val dataPlanDescription: String?,
                 val voiceSmsDescription: String?,
                 val extraInfo: String?,
                 var callEnable: Int?,
                 val cancellationType: Int?,
                 val iccid: String?,
                 val ac: String?,
                 val uniqueDeviceId: String?,
                 val locationNetworkList: List<LocationNetwork>?) : Parcelable {
    /**
     * Returning 0 tells the Parcelable contract that this object carries no special contents such
     * as file descriptors.
     */
    override fun describeContents() = 0

    /**
     * This and the other three correct methods share one rule: a null timestamp gives "" and any
     * other value is passed to UiUtils.formatUtcToLocal. Because orderTime is a val, the null
     * check inside let also smart-casts the property itself.
     */
    fun correctOrderTime(): String {
        return orderTime?.let { UiUtils.formatUtcToLocal(orderTime) } ?: ""
    }

    fun correctCancelTime(): String {
        return cancelTime?.let { UiUtils.formatUtcToLocal(cancelTime) } ?: ""
    }

    fun correctLastActivationTime(): String {
        return lastActivationTime?.let { UiUtils.formatUtcToLocal(lastActivationTime) } ?: ""
    }

    fun correctExpireTime(): String {
        return expiredTime?.let { UiUtils.formatUtcToLocal(expiredTime) } ?: ""
    }

    /**
     * The write order here is the read order in createFromParcel, and neither side records field
     * names.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(areaName)
        out.writeString(orderNo)
        out.writeString(orderStatus)
        out.writeString(orderState)
        out.writeString(orderTime)
        out.writeString(pushOrderTime)
        out.writeString(pushOrderNo)
        out.writeString(expiredTime)
        out.writeString(lastActivationTime)
        out.writeString(cancelTime)

        // For example, activeType 3 writes 1 and then 3, while null writes only 0, so the reader
        // consumes a second int only after seeing the flag 1.
        if (activeType == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(activeType)
        }

        if (orderUsage == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeLong(orderUsage)
        }

        if (totalVolume == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeLong(totalVolume)
        }

        if (purchaseQuantity == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(purchaseQuantity)
        }

        out.writeString(language)

        if (dataPlanId == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(dataPlanId)
        }

        if (productId == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(productId)
        }

        out.writeString(dataPlanType)
        out.writeString(dataPlanName)

        if (duration == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(duration)
        }

        out.writeString(dataPlanLocation)
        out.writeString(dataPlanDescription)
        out.writeString(voiceSmsDescription)
        out.writeString(extraInfo)

        if (callEnable == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            // callEnable is a var, so Kotlin cannot smart-cast it after the null check and needs
            // the non-null assertion here.
            out.writeInt(callEnable!!)
        }

        if (cancellationType == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(cancellationType)
        }

        out.writeString(iccid)
        out.writeString(ac)
        out.writeString(uniqueDeviceId)

        // A list of two items writes 1, then 2, then each item's own fields. An empty list writes
        // 1 and 0 and reads back as an empty list, not as null.
        if (locationNetworkList == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(locationNetworkList.size)
            locationNetworkList.forEach {
                it.writeToParcel(out, flags)
            }
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a plain static field, which is how Android's Parcel finds
         * the creator for this class.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Order> = object : Parcelable.Creator<Order> {
            // Named arguments are evaluated in the order they are written, so the reads below
            // happen top to bottom and match writeToParcel's order, not the constructor's
            // declaration order.
            override fun createFromParcel(input: Parcel) = Order(
                    areaName = input.readString(),
                    orderNo = input.readString(),
                    orderStatus = input.readString(),
                    orderState = input.readString(),
                    orderTime = input.readString(),
                    pushOrderTime = input.readString(),
                    pushOrderNo = input.readString(),
                    expiredTime = input.readString(),
                    lastActivationTime = input.readString(),
                    cancelTime = input.readString(),
                    activeType = if (input.readInt() == 0) null else input.readInt(),
                    orderUsage = if (input.readInt() == 0) null else input.readLong(),
                    totalVolume = if (input.readInt() == 0) null else input.readLong(),
                    purchaseQuantity = if (input.readInt() == 0) null else input.readInt(),
                    language = input.readString(),
                    dataPlanId = if (input.readInt() == 0) null else input.readInt(),
                    productId = if (input.readInt() == 0) null else input.readInt(),
                    dataPlanType = input.readString(),
                    dataPlanName = input.readString(),
                    duration = if (input.readInt() == 0) null else input.readInt(),
                    dataPlanLocation = input.readString(),
                    dataPlanDescription = input.readString(),
                    voiceSmsDescription = input.readString(),
                    extraInfo = input.readString(),
                    callEnable = if (input.readInt() == 0) null else input.readInt(),
                    cancellationType = if (input.readInt() == 0) null else input.readInt(),
                    iccid = input.readString(),
                    ac = input.readString(),
                    uniqueDeviceId = input.readString(),
                    locationNetworkList = if (input.readInt() == 0) null else ArrayList<LocationNetwork>().apply {
                        // The size is read first and then that many LocationNetwork objects are
                        // read. This depends on LocationNetwork's creator reading exactly the
                        // bytes its writeToParcel wrote.
                        repeat(input.readInt()) {
                            add(LocationNetwork.CREATOR.createFromParcel(input))
                        }
                    }
            )

            // The new array holds only nulls, which the Parcelable.Creator contract uses when
            // reading typed arrays.
            override fun newArray(size: Int): Array<Order?> {
                return arrayOfNulls(size)
            }
        }
    }
}
