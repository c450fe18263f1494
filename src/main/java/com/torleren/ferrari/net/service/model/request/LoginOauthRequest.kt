/*
 * Request with an email, an auth string and an Int flag; type starts at a constant but stays
 * writable.
 */
package com.torleren.ferrari.net.service.model.request

class LoginOauthRequest(
    var emailH5: String,
    var authString: String,
    var createNewUser: Int
) : BasicRequest() {
    var type: String = "JETFI_EMAIL"
}
