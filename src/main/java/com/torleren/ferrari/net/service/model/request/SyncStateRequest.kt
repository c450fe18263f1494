/*
 * Reports a resource state for an order's QR resource id.
 */
package com.torleren.ferrari.net.service.model.request

class SyncStateRequest(var orderId: String, var qrResourceId: Int, var resourceState: String): BasicRequest()
