/*
 * Describes one payment option as shown to the user, with its id, texts, logo and notify URLs, a
 * flag, a selection state and an optional nested wallet. It can be copied through an Android
 * Parcel. The Parcel constructor reads the nine fields in exactly the order writeToParcel writes
 * them.
 */
package com.torleren.ferrari.net.service.model.data

import android.os.Parcel
import android.os.Parcelable

class PaymentsModel() : BaseModel(), Parcelable {
    var id = 0
    var name: String? = null
    var logoUrl: String? = null
    var notifyUrl: String? = null
    var title: String? = null
    var subTitle: String? = null
    var flag: String? = null
    /**
     * Selection state; it is parcelled as a byte, 1 or 0.
     */
    var isChecked = false
    var obj: WalletModel? = null

    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        name = parcel.readString()
        logoUrl = parcel.readString()
        notifyUrl = parcel.readString()
        title = parcel.readString()
        subTitle = parcel.readString()
        flag = parcel.readString()
        isChecked = parcel.readByte() != 0.toByte()
        // The WalletModel class loader lets the nested object be rebuilt; a null obj reads back as
        // null.
        obj = parcel.readParcelable(WalletModel::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(logoUrl)
        parcel.writeString(notifyUrl)
        parcel.writeString(title)
        parcel.writeString(subTitle)
        parcel.writeString(flag)
        parcel.writeByte(if (isChecked) 1 else 0)
        // Must stay last, to match the read order in the Parcel constructor.
        parcel.writeParcelable(obj, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PaymentsModel> {
        override fun createFromParcel(parcel: Parcel): PaymentsModel {
            return PaymentsModel(parcel)
        }

        override fun newArray(size: Int): Array<PaymentsModel?> {
            return arrayOfNulls(size)
        }
    }
}
