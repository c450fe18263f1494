/*
 * Request body pairing an email with an order id.
 */
package com.torleren.ferrari.net.service.model.request

class ResendProfileEmailRequest(var email: String, var orderId: String): BasicRequest()
