/*
 * Extends BasicResponse with obj, a nullable DeviceTokenModel whose three read-only strings start
 * empty.
 */
package com.torleren.ferrari.net.service.model.response

class DeviceTokenResponse : BasicResponse() {
    var obj: DeviceTokenModel? = null

    class DeviceTokenModel {
        val deviceId: String = ""
        val deviceToken: String = ""
        val channelDeviceToken: String = ""
    }
}
