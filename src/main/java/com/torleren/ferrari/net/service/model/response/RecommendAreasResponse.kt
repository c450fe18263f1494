/*
 * Extends BasicResponse with an optional obj list of AreaModel entries.
 */
package com.torleren.ferrari.net.service.model.response

import com.torleren.ferrari.net.service.model.data.AreaModel

class RecommendAreasResponse : BasicResponse() {
    var obj: List<AreaModel>? = null
}
