/*
 * Extends BasicResponse with obj, a nullable list of CardModel entries.
 */
package com.torleren.ferrari.net.service.model.response

import com.torleren.ferrari.net.service.model.data.CardModel

class CardsResponse : BasicResponse() {
    var obj: List<CardModel>? = null
}
