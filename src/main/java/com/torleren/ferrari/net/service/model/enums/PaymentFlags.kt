/*
 * Declares two payment flag constants, RECOMMEND and EVERY, with no extra behaviour.
 */
package com.torleren.ferrari.net.service.model.enums

enum class PaymentFlags {
    RECOMMEND,
    EVERY
}
