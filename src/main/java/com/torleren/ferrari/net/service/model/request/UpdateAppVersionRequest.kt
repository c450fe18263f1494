/*
 * Request body carrying the current app version code as a Long.
 */
package com.torleren.ferrari.net.service.model.request

class UpdateAppVersionRequest(var currentVersionCode: Long): BasicRequest()
