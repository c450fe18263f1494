/*
 * Extends BasicResponse with obj, a nullable ArrayList of DataModel entries.
 */
package com.torleren.ferrari.net.service.model.response

class DataListResponse : BasicResponse() {
    var obj: ArrayList<DataModel>? = null
}
