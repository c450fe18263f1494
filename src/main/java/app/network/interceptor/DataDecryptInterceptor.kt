/*
 * After the call proceeds, a successful response to a request whose method tag is absent or true
 * has its JSON read in full. When "success" is true, the "obj" field is decrypted by
 * SecurityManager and the decrypted value is written back into that JSON, which becomes a new
 * body. When "success" is false and "code" matches error 206 or 208, the keys held by
 * SecurityManager are cleared. Any exception is logged, and the response built so far is returned.
 */
package app.network.interceptor

import app.errors.ErrorCode
import logging.AppLogger
import app.security.SecurityManager
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody
import org.json.JSONObject
import org.json.JSONTokener

class DataDecryptInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        var response = chain.proceed(request)
        val methodAnnotation = SecurityManager.getMethodTag(request)
        val handleEncrypt = methodAnnotation == null || methodAnnotation.tag
        if (handleEncrypt && response.isSuccessful) {
            val body: ResponseBody? = response.body()
            if (body != null) {
                val source = body.source()
                try {
                    // The whole body is buffered first, and the string is read from a clone. This
                    // leaves the buffered bytes in place, so the original response can still be
                    // returned if parsing or decryption fails.
                    source.request(Long.MAX_VALUE)
                    var responseBody: String? = source.buffer().clone().readString(charset("UTF-8"))
                    val jsonObject = JSONObject(responseBody)
                    if (jsonObject.getBoolean("success")) {
                        var obj: String? = jsonObject.getString("obj")
                        // The text "null" is passed to decrypt as a Kotlin null rather than as a
                        // string.
                        if (obj == "null") {
                            obj = null
                        }
                        var decrypted = SecurityManager.decrypt(obj)
                        if (decrypted != null) {
                            // Parsing with JSONTokener inserts the decrypted text as a JSON value,
                            // not as a quoted string. For example, decrypted {"a":1} becomes
                            // "obj":{"a":1}.
                            jsonObject.put("obj", JSONTokener(String(decrypted)).nextValue())
                            responseBody = jsonObject.toString()
                            val newBody = ResponseBody.create(
                                body.contentType(),
                                responseBody
                            )
                            response = response.newBuilder().body(newBody).build()
                            // The old source is closed only once the new body has replaced it. If
                            // decrypt returns null, the response is left unchanged.
                            source.close()
                        }
                    } else {
                        val errorCode = jsonObject.getString("code")
                        if (ErrorCode.RT_NOBEL_ERROR_206.code == errorCode || ErrorCode.RT_NOBEL_ERROR_208.code == errorCode) {
                            SecurityManager.clearKeys()
                        }
                    }
                } catch (e: Exception) {
                    // A non-JSON body, or a missing "success", "obj" or "code" key, ends up here.
                    // Such failures are not rethrown.
                    AppLogger.error(TAG, "decrypt fail:", e)
                }
            } else {
                AppLogger.warn("HttpClient", "response body is null")
            }
        }
        return response
    }

    companion object {
        private const val TAG: String = "DataDecryptInterceptor"
    }
}
