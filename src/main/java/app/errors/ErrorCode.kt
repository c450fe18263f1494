/*
 * Maps server error code strings to user-facing messages, with a fallback message for any code
 * that is not listed. Each enum constant pairs a code string, identical to the constant's name
 * except for OTHER, with its text, and messageOf looks a message up by that string.
 */
package app.errors

/**
 * Codes are matched by exact, case-sensitive string equality, so the code field, not the constant
 * name, is what a server response must carry. Several codes share one message: RT_NOBEL_ERROR_1001
 * and RT_NOBEL_ERROR_1003 both read "The email has been registered.", and RT_NOBEL_ERROR_1010 and
 * RT_NOBEL_ERROR_1017 both report an expired session.
 */
enum class ErrorCode(val code: String, val message: String) {
    /**
     * SUCCESS carries an empty message, so messageOf("SUCCESS") returns an empty string rather
     * than the fallback text.
     */
    SUCCESS("SUCCESS", ""),
    RT_NOBEL_ERROR_206("RT_NOBEL_ERROR_206", "Net Connect Exception! Please try again later."),
    RT_NOBEL_ERROR_208("RT_NOBEL_ERROR_208", "Net Connect Exception! Please try again later."),
    RT_NOBEL_ERROR_301("RT_NOBEL_ERROR_301", "Order does not exist."),
    RT_NOBEL_ERROR_302("RT_NOBEL_ERROR_302", "The order does not belong to you."),
    RT_NOBEL_ERROR_303("RT_NOBEL_ERROR_303", "Order`s status is error."),
    RT_NOBEL_ERROR_304("RT_NOBEL_ERROR_304", "Order price does not match."),
    RT_NOBEL_ERROR_305("RT_NOBEL_ERROR_305", "Order has been paid"),
    RT_NOBEL_ERROR_401("RT_NOBEL_ERROR_401", "Order exception, please resubmit."),
    RT_NOBEL_EMAIL_402("RT_NOBEL_EMAIL_402", "The email is empty when the user places an order."),
    RT_NOBEL_ERROR_1001("RT_NOBEL_ERROR_1001", "The email has been registered."),
    RT_NOBEL_ERROR_1002("RT_NOBEL_ERROR_1002", "The email is not registered, please sign up."),
    RT_NOBEL_ERROR_1003("RT_NOBEL_ERROR_1003", "The email has been registered."),
    RT_NOBEL_ERROR_1004("RT_NOBEL_ERROR_1004", "Your account has been registered successfully, please log in."),
    RT_NOBEL_ERROR_1005("RT_NOBEL_ERROR_1005", "Please enter email and password."),
    RT_NOBEL_ERROR_1006("RT_NOBEL_ERROR_1006", "Login failed, your password was entered incorrectly."),
    RT_NOBEL_ERROR_1010("RT_NOBEL_ERROR_1010", "Your session has expired, please log in again."),
    RT_NOBEL_ERROR_1011("RT_NOBEL_ERROR_1011", "Mail failed to send."),
    RT_NOBEL_ERROR_1014("RT_NOBEL_ERROR_1014", "Password reset failed."),
    RT_NOBEL_ERROR_1016("RT_NOBEL_ERROR_1016", "Register fail, please try again."),
    RT_NOBEL_ERROR_1017("RT_NOBEL_ERROR_1017", "Your session has expired, please log in again."),
    RT_NOBEL_ERROR_1018("RT_NOBEL_ERROR_1018", "Order does not exist."),
    RT_NOBEL_ERROR_1019("RT_NOBEL_ERROR_1019", "The account orders error, please try later."),
    RT_NOBEL_ERROR_1020("RT_NOBEL_ERROR_1020", "The number of Data plan error, please try again."),
    RT_NOBEL_ERROR_1022("RT_NOBEL_ERROR_1022", "Data plan invalid."),
    RT_NOBEL_ERROR_1023("RT_NOBEL_ERROR_1023", "Data plan resource does not exit."),
    RT_NOBEL_ERROR_1024("RT_NOBEL_ERROR_1024", "Order failed, please try later."),
    RT_NOBEL_ERROR_1025("RT_NOBEL_ERROR_1025", "Password is null or Enter a valid email address."),
    RT_NOBEL_ERROR_1026("RT_NOBEL_ERROR_1026", "The Password you entered is incorrect."),
    RT_NOBEL_ERROR_1027("RT_NOBEL_ERROR_1027", "The order status error."),
    RT_NOBEL_ERROR_1028("RT_NOBEL_ERROR_1028", "The email is not registered, please sign up."),
    RT_NOBEL_ERROR_1029("RT_NOBEL_ERROR_1029", "Resource id does not match."),
    RT_NOBEL_ERROR_1031("RT_NOBEL_ERROR_1031", "Your email or password was entered incorrectly."),
    RT_NOBEL_ERROR_1032("RT_NOBEL_ERROR_1032", "Please enter the password."),
    /**
     * Constants are not in numeric order (1030 follows 1032, and 003 follows 3007). Every code
     * string is distinct, so declaration order does not change what messageOf returns.
     */
    RT_NOBEL_ERROR_1030("RT_NOBEL_ERROR_1030", "Resource requests fail."),
    RT_NOBEL_ERROR_2001("RT_NOBEL_ERROR_2001", "Check code invalid."),
    RT_NOBEL_ERROR_2002("RT_NOBEL_ERROR_2002", "Check code send fail."),
    RT_NOBEL_ERROR_2003("RT_NOBEL_ERROR_2003", "Email and check code not match."),
    RT_NOBEL_ERROR_2004("RT_NOBEL_ERROR_2004", "Old password error."),
    RT_NOBEL_ERROR_2005("RT_NOBEL_ERROR_2005", "User info update failed."),
    RT_NOBEL_ERROR_2007("RT_NOBEL_ERROR_2007", "User feedback failed."),
    RT_NOBEL_ERROR_2008("RT_NOBEL_ERROR_2008", "Check code is null or error."),
    RT_NOBEL_ERROR_2009("RT_NOBEL_ERROR_2009", "Area id is null."),
    RT_NOBEL_ERROR_2010("RT_NOBEL_ERROR_2010", "Resource is not enough, please try again later"),
    RT_NOBEL_ERROR_3001("RT_NOBEL_ERROR_3001", "Paypal setup fail."),
    RT_NOBEL_ERROR_3002("RT_NOBEL_ERROR_3002", "Paypal check fail."),
    RT_NOBEL_ERROR_3003("RT_NOBEL_ERROR_3003", "Payment failed, please try again."),
    RT_NOBEL_ERROR_3004("RT_NOBEL_ERROR_3004", "Payment methods is not exist."),
    RT_NOBEL_ERROR_3005("RT_NOBEL_ERROR_3005", "Payment query status fail."),
    RT_NOBEL_ERROR_3006("RT_NOBEL_ERROR_3006", "Payment return status invalid."),
    RT_NOBEL_ERROR_3007("RT_NOBEL_ERROR_3007", "Payment presign return status invalid."),
    RT_NOBEL_ERROR_003("RT_NOBEL_ERROR_003", "Request time exception."),
    RT_NOBEL_ERROR_6007("RT_NOBEL_ERROR_6007", "Promo code not found."),
    RT_NOBEL_ERROR_6016("RT_NOBEL_ERROR_6016", "Promo code not found."),
    RT_NOBEL_ERROR_6010("RT_NOBEL_ERROR_6010", "Promo code has already been used."),
    RT_NOBEL_ERROR_6018("RT_NOBEL_ERROR_6018", "Code redemption limit has been reached."),
    RT_NOBEL_ERROR_6008("RT_NOBEL_ERROR_6008", "Insufficient balance, please recharge your account."),
    /**
     * OTHER uses the code "UNKNOWN" rather than its own name, and its message doubles as the
     * fallback for unmatched input.
     */
    OTHER("UNKNOWN", "unknown error");

    companion object {
        /**
         * Scans every constant in declaration order and returns the first message whose code
         * equals the argument. A null argument matches no code and gets "unknown error", as does
         * an unlisted string such as "RT_NOBEL_ERROR_999", while "RT_NOBEL_ERROR_301" yields
         * "Order does not exist.".
         */
        fun messageOf(errorCode: String?): String {
            // forEach is inline, so this return leaves messageOf itself as soon as a match is
            // found rather than only ending the current lambda call.
            values().forEach { if (errorCode == it.code) return it.message }
            return OTHER.message
        }
    }
}
