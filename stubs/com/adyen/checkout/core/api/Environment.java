// Stand-in for Adyen Checkout 3.x's Environment (Adyen's 3.x AndroidX components are not served): the TEST
// environment, the only one CreditCardActivity names.
package com.adyen.checkout.core.api;

public final class Environment {
    public static final Environment TEST = new Environment();

    private Environment() {
    }
}
