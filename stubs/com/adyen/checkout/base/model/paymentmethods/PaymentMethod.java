// Stand-in for Adyen Checkout 3.x's PaymentMethod (Adyen's 3.x AndroidX components are not served): one entry of a
// /paymentMethods response.
package com.adyen.checkout.base.model.paymentmethods;

import com.adyen.checkout.core.model.ModelObject;

import org.json.JSONObject;

public class PaymentMethod extends ModelObject {
    public static final Serializer<PaymentMethod> SERIALIZER = json -> {
        PaymentMethod method = new PaymentMethod();
        method.type = json.optString("type", null);
        return method;
    };

    private String type;

    public String getType() {
        return type;
    }
}
