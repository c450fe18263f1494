/*
 * Checks passwords and email addresses with simple character and split rules. Null or blank input
 * returns false instead of throwing, and each function works on its own without shared state.
 */
package app.dialogs

object InputValidator {

    /**
     * Check if password has at least 8 characters and contains both letters and numbers
     */
    fun isStrongPassword(password: String?): Boolean {
        return !password.isNullOrBlank()
                && password.length >= 8
                && password.any { it.isDigit() }
                && password.any { it.isLetter() }
    }

    /**
     * Same as isStrongPassword without the digit rule, so "abcdefgh" passes here but fails there.
     */
    fun isLetterPassword(password: String?): Boolean {
        return !password.isNullOrBlank()
                && password.length >= 8
                && password.any { it.isLetter() }
    }

    fun isValidEmail(email: String?): Boolean {
        if (email.isNullOrBlank() || !email.contains("@")) return false

        val parts = email.split("@")
        if (parts.size != 2) return false

        val (name, domain) = parts
        if (name.isEmpty()) return false

        if (!domain.contains(".")) return false
        val domainParts = domain.split(".")
        if (domainParts.first().isEmpty() || domainParts.last().length <= 1) return false

        return true
    }
}
