/*
 * Extends BasicResponse with obj, one nullable CardModel, null until set.
 */
package com.torleren.ferrari.net.service.model.response

import com.torleren.ferrari.net.service.model.data.CardModel

class CardResponse : BasicResponse() {
    var obj: CardModel? = null
}
