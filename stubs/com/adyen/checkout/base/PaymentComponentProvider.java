// Stand-in for Adyen Checkout 3.x's PaymentComponentProvider (Adyen's 3.x AndroidX components are not served).
package com.adyen.checkout.base;

import androidx.fragment.app.FragmentActivity;

import com.adyen.checkout.base.model.paymentmethods.PaymentMethod;

public interface PaymentComponentProvider<ComponentT, ConfigurationT> {
    ComponentT get(FragmentActivity activity, PaymentMethod paymentMethod, ConfigurationT configuration);
}
