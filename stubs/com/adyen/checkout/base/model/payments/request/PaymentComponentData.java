// Stand-in for Adyen Checkout 3.x's PaymentComponentData (Adyen's 3.x AndroidX components are not served).
package com.adyen.checkout.base.model.payments.request;

public class PaymentComponentData<T> {
    private final T paymentMethod;

    public PaymentComponentData(T paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public T getPaymentMethod() {
        return paymentMethod;
    }
}
