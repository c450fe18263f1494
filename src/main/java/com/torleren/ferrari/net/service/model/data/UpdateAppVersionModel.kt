/*
 * Tells whether an app update applies, with the latest version's name, size and change text.
 */
package com.torleren.ferrari.net.service.model.data

class UpdateAppVersionModel : BaseModel() {
    var updateVersion: Boolean = false
    var latestVersionName: String? = null
    var appSize: String? = null
    var updateContent: String? = null

}
