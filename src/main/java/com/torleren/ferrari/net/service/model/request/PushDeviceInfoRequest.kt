/*
 * Request body holding an email with device and app details; only uuid and supportEsim may be
 * null.
 */
package com.torleren.ferrari.net.service.model.request

class PushDeviceInfoRequest(
    var email: String,
    var modelName:String,
    var model:String,
    var systemVersion:String,
    var appVersion:String,
    var eid:String,
    var uuid:String?,
    var supportEsim:String?): BasicRequest()
