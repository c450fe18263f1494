/*
 * Bundle kinds with their numeric type: 1 normal, 2 AIS prepaid.
 */
package com.torleren.ferrari.net.service.model.enums

enum class BundleType(val type: Int) {
    BundleTypeNormal(1),
    BundleTypeAISPrepaid(2)
}
