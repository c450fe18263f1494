/*
 * Empty model that carries no fields beyond BaseModel.
 */
package com.torleren.ferrari.net.service.model.data

class CardModel : BaseModel()
