/*
 * Notified by WebJsBridge.saveToken with each non-empty token the web page saves.
 */
package login.web

interface TokenCallback {
    fun onTokenReceived(token: String)
}
