/*
 * Request body carrying a single locale string.
 */
package com.torleren.ferrari.net.service.model.request

class SearchLocaleRequest(var locale: String): BasicRequest()
