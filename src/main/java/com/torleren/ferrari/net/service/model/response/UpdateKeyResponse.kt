/*
 * Adds no members to BasicResponse; only the distinct type differs.
 */
package com.torleren.ferrari.net.service.model.response

class UpdateKeyResponse : BasicResponse() {
}
