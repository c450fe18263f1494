/*
 * A request with a body, whose method tag is absent or true, first gets a valid AES key, fetched
 * with the stored context when SecurityManager reports none. Its serialized body is then replaced
 * by SecurityManager's encrypted bytes, typed as application/json, and Package-Version and
 * RT-Session-Id headers are added. Every other request passes through unchanged.
 */
package app.network.interceptor

import android.content.Context
import logging.AppLogger
import app.security.SecurityManager
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer

class DataEncryptInterceptor(private var context: Context) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        val body: RequestBody? = request.body()
        val anno = SecurityManager.getMethodTag(request)
        val handleEncrypt = anno == null || anno.tag
        if (handleEncrypt && body != null) {
            AppLogger.debug(TAG, "current thread = " + Thread.currentThread())
            val isKeyValid: Boolean = SecurityManager.isKeyValid()
            if (!isKeyValid) {
                // The key check comes before encrypt, so encryption runs only after any needed key
                // fetch.
                SecurityManager.fetchAesKey(context)
            }
            val source = Buffer()
            body.writeTo(source)
            val requestBody = RequestBody.create(
                MediaType.parse("application/json"),
                SecurityManager.encrypt(source.readByteArray())
            )
            var requestBuilder =
                request.newBuilder().header("Package-Version", "1").header("RT-Session-Id", SecurityManager.getCid())
            // Reusing the original method keeps the verb, so only the body and headers change.
            request = requestBuilder.method(request.method(), requestBody).build()
        }
        return chain.proceed(request)
    }

    companion object {
        private const val TAG: String = "DataEncryptInterceptor"
    }
}
