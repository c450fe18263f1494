/*
 * Holds the device token, channel device token, channel code and user id as non-null strings, plus
 * the BasicRequest fields.
 */
package com.torleren.ferrari.net.service.model.request

class DeviceTokenRequest(
        var deviceToken: String,
        var channelDeviceToken: String,
        var channelCode: String,
        var userId: String
) : BasicRequest()
