/*
 * Extends BasicResponse with obj, a nullable list of BannerModel entries.
 */
package com.torleren.ferrari.net.service.model.response

import com.torleren.ferrari.net.service.model.data.BannerModel

class BannerResponse : BasicResponse() {
    var obj: List<BannerModel>? = null
}
