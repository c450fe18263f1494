/*
 * Extends BasicResponse with obj, a nullable list of LocaleModel entries.
 */
package com.torleren.ferrari.net.service.model.response

import com.torleren.ferrari.net.service.model.data.LocaleModel

class LocalesResponse : BasicResponse() {
    var obj: List<LocaleModel>? = null
}
