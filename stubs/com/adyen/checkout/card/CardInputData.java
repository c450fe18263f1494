// Stand-in for Adyen Checkout 3.x's CardInputData (Adyen's 3.x AndroidX components are not served): what the
// shopper typed into the card form.
package com.adyen.checkout.card;

public class CardInputData {
    private String cardNumber = "";
    private int expiryMonth;
    private int expiryYear;
    private String securityCode = "";
    private String holderName = "";

    public String getCardNumber() { return cardNumber; }
    public void setCardNumber(String cardNumber) { this.cardNumber = cardNumber; }
    public int getExpiryMonth() { return expiryMonth; }
    public int getExpiryYear() { return expiryYear; }
    public void setExpiryDate(int month, int year) { expiryMonth = month; expiryYear = year; }
    public String getSecurityCode() { return securityCode; }
    public void setSecurityCode(String securityCode) { this.securityCode = securityCode; }
    public String getHolderName() { return holderName; }
    public void setHolderName(String holderName) { this.holderName = holderName; }
}
