/*
 * Declares four payment states as plain constants, with no fields or methods.
 */
package com.torleren.ferrari.net.service.model.enums

enum class PayStatus {
    NOPAY,
    PAID,
    REFUNDING,
    REFUNDED
}
