/*
 * A serializable order request that holds only a language tag, which falls back to its default
 * when omitted.
 */
package com.torleren.ferrari.net.service.model.request

import java.io.Serializable

data class JetfiOrderRequest(
        var language: String = "zh-Hant-TW"
) : Serializable
