/*
 * An Exception whose message is null when none is given.
 */
package app.network

class NetworkException(msg: String? = null) : Exception(msg)
