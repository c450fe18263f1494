/*
 * Mutable holder of three optional text fields, all defaulting to null.
 */
package com.torleren.ferrari.net.service.model.response

class Promotion(
        var content: String? = null,
        var shareContent: String? = null,
        var ruleContent: String? = null
)
