/*
 * Extends BasicResponse with obj, a nullable GetShareCode holding the code.
 */
package com.torleren.ferrari.net.service.model.response

class GetShareCodeResponse : BasicResponse() {
    var obj: GetShareCode? = null
}
