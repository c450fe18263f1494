/*
 * Pairs a nullable type string with a nullable ValuesModel in values.
 */
package com.torleren.ferrari.net.service.model.response

class ExtModel {
    var type: String? = null
    var values: ValuesModel? = null
}
