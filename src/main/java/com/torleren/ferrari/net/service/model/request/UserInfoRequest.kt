/*
 * Request body identifying a user by email alone.
 */
package com.torleren.ferrari.net.service.model.request

class UserInfoRequest(var email: String): BasicRequest()
