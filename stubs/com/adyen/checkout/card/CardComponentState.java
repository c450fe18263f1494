// Stand-in for Adyen Checkout 3.x's CardComponentState (Adyen's 3.x AndroidX components are not served).
package com.adyen.checkout.card;

import com.adyen.checkout.base.model.payments.request.CardPaymentMethod;
import com.adyen.checkout.base.model.payments.request.PaymentComponentData;

public class CardComponentState {
    private final PaymentComponentData<CardPaymentMethod> data;
    private final boolean isValid;

    CardComponentState(PaymentComponentData<CardPaymentMethod> data, boolean isValid) {
        this.data = data;
        this.isValid = isValid;
    }

    public PaymentComponentData<CardPaymentMethod> getData() {
        return data;
    }

    public boolean isValid() {
        return isValid;
    }
}
