// Stand-in for Adyen Checkout 3.x's card component (Adyen's 3.x AndroidX components are not served). It has no card
// form and can't encrypt with Adyen's key: it emits a state only when given card input through inputDataChanged
// (a test's own call), and that state is valid only for complete, well-formed card data in the TEST environment,
// where it carries the fields in Adyen's unencrypted test form ("test_" + value).
package com.adyen.checkout.card;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.adyen.checkout.base.PaymentComponentProvider;
import com.adyen.checkout.base.model.paymentmethods.PaymentMethod;
import com.adyen.checkout.base.model.payments.request.CardPaymentMethod;
import com.adyen.checkout.base.model.payments.request.PaymentComponentData;
import com.adyen.checkout.core.api.Environment;

import java.util.Calendar;

public final class CardComponent {
    public static final PaymentComponentProvider<CardComponent, CardConfiguration> PROVIDER =
            (activity, paymentMethod, configuration) -> new CardComponent(paymentMethod, configuration);

    private final MutableLiveData<CardComponentState> state = new MutableLiveData<>();
    private final CardConfiguration configuration;

    private CardComponent(PaymentMethod paymentMethod, CardConfiguration configuration) {
        this.configuration = configuration;
    }

    public void observe(LifecycleOwner lifecycleOwner, Observer<CardComponentState> observer) {
        state.observe(lifecycleOwner, observer);
    }

    public void inputDataChanged(CardInputData input) {
        boolean valid = configuration.environment == Environment.TEST && isValid(input);
        CardPaymentMethod card = new CardPaymentMethod(
                valid ? "test_" + digits(input.getCardNumber()) : null,
                valid ? "test_" + String.format("%02d", input.getExpiryMonth()) : null,
                valid ? "test_" + input.getExpiryYear() : null,
                valid ? "test_" + input.getSecurityCode() : null,
                input.getHolderName());
        state.setValue(new CardComponentState(new PaymentComponentData<>(card), valid));
    }

    private boolean isValid(CardInputData input) {
        String number = digits(input.getCardNumber());
        if (number.length() < 12 || number.length() > 19 || !luhn(number)) return false;
        int month = input.getExpiryMonth(), year = input.getExpiryYear();
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR), thisMonth = now.get(Calendar.MONTH) + 1;
        if (month < 1 || month > 12 || year < thisYear || (year == thisYear && month < thisMonth)) return false;
        String cvc = input.getSecurityCode() == null ? "" : input.getSecurityCode();
        if (!cvc.matches("\\d{3,4}")) return false;
        return !configuration.holderNameRequire || (input.getHolderName() != null && !input.getHolderName().trim().isEmpty());
    }

    private static String digits(String number) {
        return number == null ? "" : number.replaceAll("\\s", "");
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = number.length() - 1, n = 0; i >= 0; i--, n++) {
            char c = number.charAt(i);
            if (c < '0' || c > '9') return false;
            int d = c - '0';
            if (n % 2 == 1) {
                d *= 2;
                if (d > 9) d -= 9;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }
}
