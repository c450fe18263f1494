/*
 * Carries a card's encrypted number, expiry month, expiry year and security code, plus the holder
 * name, all nullable.
 */
package com.torleren.ferrari.net.service.model.data

class CreditCardInfoModel(
    var encryptedCardNumber: String?,
    var encryptedExpiryMonth: String?,
    var encryptedExpiryYear: String?,
    var encryptedSecurityCode: String?,
    var holderName: String?
) : BaseModel()
