/*
 * Declares five order states as plain constants, with no fields or methods.
 */
package com.torleren.ferrari.net.service.model.enums

enum class OrderStatus {
    VALID,
    INUSE,
    TIME_FINISHED,
    USAGE_FINISHED,
    EXPIRED
}
