package app.security

import java.security.MessageDigest

/**
 * Lowercase hex SHA-256 of the UTF-8 text, e.g. the RT-Session-Id sent for an AES key.
 */
fun String.hash(): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(toByteArray(Charsets.UTF_8))
    return digest.joinToString("") { String.format("%02x", it) }
}
