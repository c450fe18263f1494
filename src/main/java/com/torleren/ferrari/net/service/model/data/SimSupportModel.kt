/*
 * Holds two support flags, supportEsim and supportVsim, each false unless set.
 */
package com.torleren.ferrari.net.service.model.data

class SimSupportModel : BaseModel() {
    var supportEsim: Boolean = false
    var supportVsim: Boolean = false
}
