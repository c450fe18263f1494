// Stand-in for Adyen Checkout 3.x's CardConfiguration (Adyen's 3.x AndroidX components are not served).
package com.adyen.checkout.card;

import android.content.Context;

import com.adyen.checkout.core.api.Environment;

import java.util.Locale;

public class CardConfiguration {
    final Environment environment;
    final Locale shopperLocale;
    final String publicKey;
    final boolean holderNameRequire;
    final boolean showStorePaymentField;

    private CardConfiguration(Builder builder) {
        environment = builder.environment;
        shopperLocale = builder.shopperLocale;
        publicKey = builder.publicKey;
        holderNameRequire = builder.holderNameRequire;
        showStorePaymentField = builder.showStorePaymentField;
    }

    public static final class Builder {
        private final String publicKey;
        private Environment environment = Environment.TEST;
        private Locale shopperLocale;
        private boolean holderNameRequire;
        private boolean showStorePaymentField = true;

        public Builder(Context context, String publicKey) {
            this.publicKey = publicKey;
            this.shopperLocale = context.getResources().getConfiguration().getLocales().get(0);
        }

        public Builder setEnvironment(Environment environment) {
            this.environment = environment;
            return this;
        }

        public Builder setShopperLocale(Locale shopperLocale) {
            this.shopperLocale = shopperLocale;
            return this;
        }

        public Builder setShowStorePaymentField(boolean showStorePaymentField) {
            this.showStorePaymentField = showStorePaymentField;
            return this;
        }

        public Builder setHolderNameRequire(boolean holderNameRequire) {
            this.holderNameRequire = holderNameRequire;
            return this;
        }

        /**
         * Builds without checking publicKey, while Adyen's builder throws a CheckoutException for
         * an invalid key.
         */
        public CardConfiguration build() {
            return new CardConfiguration(this);
        }
    }
}
