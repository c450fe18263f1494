/*
 * Exception carrying a server error code and its message text.
 */
package app.errors

class ApiException(val code: String?, val errorMessage: String?) :
    Throwable(errorMessage)
