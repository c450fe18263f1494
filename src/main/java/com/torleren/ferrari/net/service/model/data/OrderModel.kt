/*
 * Describes one purchased data plan order, its time span, activation and QR details, status
 * strings and top-up support. It is filled from JSON, where createTime also accepts the
 * "orderTime" or "OrderTime" key, and it can be copied through an Android Parcel. The Parcel
 * constructor and writeToParcel must list the same fields in the same order and with matching read
 * and write calls. Field declaration order does not matter for this, because the parcel order
 * follows the two methods. packageDescription and topUps are not parcelled, so a copy rebuilt from
 * a parcel has them null.
 */
package com.torleren.ferrari.net.service.model.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import com.torleren.ferrari.net.service.model.enums.BundleType

class OrderModel() : BaseModel(), Parcelable {

    /**
     * Constant holder; the two package values match the codes noted on packageType.
     */
    object TYPE {
        val PACKAGE_TYPE_PACKAGE = 1
        val PACKAGE_TYPE_DAY_PASS = 2
        val AREA_ID_JAPAN = 50
    }

    var areaId = 0 // 地区id
    var areaName: String? = null
    var dataVolume: Int = 0 // 包含流量
    var day: Int = 0 // 有效天数
    var packageId: Int = 0 // 套餐id
    /**
     * Nullable unlike createTime, so it goes through writeValue and readValue; endTime is handled
     * the same way.
     */
    var startTime: Long? = 0 // 开始时间
    var endTime: Long? = 0 // 结束时间
    @SerializedName(value = "orderTime", alternate = arrayOf("OrderTime"))
    var createTime: Long = 0 // 购买时间
    var installTime: Long = 0 // 安装时间
    var validDay: Int = 0
    var orderId: String? = null
    var areaLogos: AreaLogoModel? = null // 地区logo
    var price: Int = 0 // 价格
    var activationCode: String? = null // 激活码
    var qrIccid: String? = null // iccid, 扫码使用
    var qrConfirmCode: String? = null // 确认码,扫码使用
    var deliveryStatus: String? = null // 配送状态
    var clientId = 2101 // 设备类型
    var resourceStatus: String? = null // 资源状态
    var payStatus: String? = null // 支付状态
    var orderStatus: String? = null

    /**
     * Left out of the parcel, so it is null after unparcelling.
     */
    var packageDescription: PlanPackageDescriptionModel? = null
    var supportCdr: Int = 0 // 是否支持CDR
    var timeZoneFix = 0
    var deviceId: String? = null // 安装时候的sn或id
    var cdrInfo: CdrInfoModel? = null // cdr上传信息
    var qrImsi: String? = "" // imsi, 扫码使用
    var isInUse: Boolean = false // 是否正在使用
    var supportTopUp: Int? = 0 // 是否支持充值
    /**
     * Also left out of the parcel, so a parcelled copy has no top-up history.
     */
    var topUps: ArrayList<TopUpModel>? = null // 充值记录

    /**
     * Defaults to the normal bundle type's code; it is parcelled as a plain Int.
     */
    var bundleType : Int = BundleType.BundleTypeNormal.type

    var packageType: Int = 0 // 1-package 2-dayPass
    var purchaseQuantity: Int = 0

    /**
     * Each read consumes the next value in the parcel. Adding, removing or reordering one read
     * without the matching write shifts every later field.
     */
    constructor(parcel: Parcel) : this() {
        areaId = parcel.readInt()
        areaName = parcel.readString()
        dataVolume = parcel.readInt()
        day = parcel.readInt()
        packageId = parcel.readInt()
        // readValue returns the boxed value tagged by writeValue; the safe cast yields null if the
        // stored value was null.
        startTime = parcel.readValue(Long::class.java.classLoader) as? Long
        endTime = parcel.readValue(Long::class.java.classLoader) as? Long
        createTime = parcel.readLong()
        installTime = parcel.readLong()
        validDay = parcel.readInt()
        orderId = parcel.readString()
        // The class loader lets the parcel build the nested AreaLogoModel; a null written by
        // writeParcelable reads back as null.
        areaLogos = parcel.readParcelable(AreaLogoModel::class.java.classLoader)
        price = parcel.readInt()
        activationCode = parcel.readString()
        qrIccid = parcel.readString()
        qrConfirmCode = parcel.readString()
        deliveryStatus = parcel.readString()
        clientId = parcel.readInt()
        resourceStatus = parcel.readString()
        payStatus = parcel.readString()
        orderStatus = parcel.readString()
        supportCdr = parcel.readInt()
        timeZoneFix = parcel.readInt()
        deviceId = parcel.readString()
        cdrInfo = parcel.readParcelable(CdrInfoModel::class.java.classLoader)
        qrImsi = parcel.readString()
        // Boxed Int, so a null supportTopUp survives the round trip.
        supportTopUp = parcel.readValue(Int::class.java.classLoader) as? Int
        // The Boolean is stored as one byte, 1 or 0, and any non-zero byte reads as true.
        isInUse = parcel.readByte() != 0.toByte()
        bundleType = parcel.readInt()
        packageType = parcel.readInt()
        purchaseQuantity = parcel.readInt()
    }

    /**
     * Includes activationCode and the QR codes qrIccid and qrConfirmCode, so printing this
     * object prints them.
     */
    override fun toString(): String {
        return "OrderModel(areaId=$areaId, areaName=$areaName, dataVolume=$dataVolume, day=$day, packageId=$packageId, startTime=$startTime, endTime=$endTime, createTime=$createTime, installTime=$installTime, validDay=$validDay, orderId=$orderId, areaLogos=$areaLogos, price=$price, activationCode=$activationCode, qrIccid=$qrIccid, qrConfirmCode=$qrConfirmCode, deliveryStatus=$deliveryStatus, clientId=$clientId, resourceStatus=$resourceStatus, payStatus=$payStatus, orderStatus=$orderStatus, packageDescription=$packageDescription, supportCdr=$supportCdr, timeZoneFix=$timeZoneFix, deviceId=$deviceId, cdrInfo=$cdrInfo, qrImsi=$qrImsi, supportTopUp=$supportTopUp, topUps=$topUps, isInUse=$isInUse, bundleType=$bundleType, packageType=$packageType, purchaseQuantity=$purchaseQuantity)"
    }

    /**
     * Write order here is the contract the Parcel constructor reads back, from areaId through
     * purchaseQuantity.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(areaId)
        parcel.writeString(areaName)
        parcel.writeInt(dataVolume)
        parcel.writeInt(day)
        parcel.writeInt(packageId)
        // writeValue is used because startTime is nullable; writeLong would not accept null.
        parcel.writeValue(startTime)
        parcel.writeValue(endTime)
        parcel.writeLong(createTime)
        parcel.writeLong(installTime)
        parcel.writeInt(validDay)
        parcel.writeString(orderId)
        parcel.writeParcelable(areaLogos, flags)
        parcel.writeInt(price)
        parcel.writeString(activationCode)
        parcel.writeString(qrIccid)
        parcel.writeString(qrConfirmCode)
        parcel.writeString(deliveryStatus)
        parcel.writeInt(clientId)
        parcel.writeString(resourceStatus)
        parcel.writeString(payStatus)
        parcel.writeString(orderStatus)
        parcel.writeInt(supportCdr)
        parcel.writeInt(timeZoneFix)
        parcel.writeString(deviceId)
        // Nested Parcelable, written with the same flags the outer call received.
        parcel.writeParcelable(cdrInfo, flags)
        parcel.writeString(qrImsi)
        parcel.writeValue(supportTopUp)
        // Pairs with the readByte check in the constructor.
        parcel.writeByte(if (isInUse) 1 else 0)
        parcel.writeInt(bundleType)
        parcel.writeInt(packageType)
        parcel.writeInt(purchaseQuantity)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<OrderModel> {
        override fun createFromParcel(parcel: Parcel): OrderModel {
            return OrderModel(parcel)
        }

        override fun newArray(size: Int): Array<OrderModel?> {
            return arrayOfNulls(size)
        }
    }
}
