/*
 * Mutable holder of six nullable fields, each starting as null until assigned.
 */
package com.torleren.ferrari.net.service.model.response

class ValuesModel {
    var shareUser: Boolean? = null
    var shareCode: String? = null
    var day: Int? = null
    var dataVolume: Long? = null
    var extContent: String? = null
    var areaName: String? = null
}
