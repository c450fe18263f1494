/*
 * Banner image URL, click target and how the click is handled.
 */
package com.torleren.ferrari.net.service.model.data

class BannerModel : BaseModel() {
    var newImageUrl: String? = null
    var clickUrl: String? = null
    var jumpType: Int = 0 // 0 外部链接, 1 SchemeRouter
}
