package com.torleren.ferrari.net.service.model.data

import java.io.Serializable

/**
 * Common base of the data models; Serializable so a model can travel in an Intent or a Bundle.
 */
open class BaseModel : Serializable
