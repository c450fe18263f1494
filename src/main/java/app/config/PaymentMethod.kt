/*
 * Payment methods, each tied to an integer code that is not in declaration order.
 */
package app.config

enum class PaymentMethod(val code: Int) {
    REDTEAGO_CREDIT(5),
    ENTERPRISE_CREDIT(9),
    STRIPE_CREDIT_CARD(6),
    STRIPE_APPLE_PAY(7),
    CREDIT_CARD(4),
    PAYPAL(1),
    ALIPAY(2),
    MixPay(12)
}
