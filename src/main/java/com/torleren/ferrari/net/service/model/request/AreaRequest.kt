/*
 * Request body carrying an optional email on top of BasicRequest.
 */
package com.torleren.ferrari.net.service.model.request

class AreaRequest(var email: String? = null) : BasicRequest()
