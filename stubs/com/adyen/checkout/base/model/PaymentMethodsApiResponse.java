// Stand-in for Adyen Checkout 3.x's PaymentMethodsApiResponse (Adyen's 3.x AndroidX components are not served):
// the "paymentMethods" list of a /paymentMethods response.
package com.adyen.checkout.base.model;

import com.adyen.checkout.base.model.paymentmethods.PaymentMethod;
import com.adyen.checkout.core.model.ModelObject;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class PaymentMethodsApiResponse extends ModelObject {
    /**
     * Reads only paymentMethods, while Adyen's serializer also reads groups and stored payment
     * methods.
     */
    public static final Serializer<PaymentMethodsApiResponse> SERIALIZER = json -> {
        PaymentMethodsApiResponse response = new PaymentMethodsApiResponse();
        JSONArray array = json.optJSONArray("paymentMethods");
        if (array != null) {
            response.paymentMethods = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                response.paymentMethods.add(PaymentMethod.SERIALIZER.deserialize(array.getJSONObject(i)));
            }
        }
        return response;
    };

    private List<PaymentMethod> paymentMethods;

    public List<PaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }
}
