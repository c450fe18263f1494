// Stand-in for Adyen Checkout 3.x's CardPaymentMethod (Adyen's 3.x AndroidX components are not served): the card
// fields a payment request carries.
package com.adyen.checkout.base.model.payments.request;

/**
 * The constructor fixes the fields and the class has no payment type, while Adyen's class is
 * filled through setters and has type "scheme".
 */
public class CardPaymentMethod {
    private final String encryptedCardNumber;
    private final String encryptedExpiryMonth;
    private final String encryptedExpiryYear;
    private final String encryptedSecurityCode;
    private final String holderName;

    public CardPaymentMethod(String encryptedCardNumber, String encryptedExpiryMonth, String encryptedExpiryYear,
                             String encryptedSecurityCode, String holderName) {
        this.encryptedCardNumber = encryptedCardNumber;
        this.encryptedExpiryMonth = encryptedExpiryMonth;
        this.encryptedExpiryYear = encryptedExpiryYear;
        this.encryptedSecurityCode = encryptedSecurityCode;
        this.holderName = holderName;
    }

    public String getEncryptedCardNumber() { return encryptedCardNumber; }
    public String getEncryptedExpiryMonth() { return encryptedExpiryMonth; }
    public String getEncryptedExpiryYear() { return encryptedExpiryYear; }
    public String getEncryptedSecurityCode() { return encryptedSecurityCode; }
    public String getHolderName() { return holderName; }
}
