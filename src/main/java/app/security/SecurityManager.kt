/*
 * Keeps a session AES key obtained from an update server and uses it to encrypt and decrypt
 * payloads. fetchAesKey returns the cached key while isKeyValid holds. Otherwise it generates an
 * RSA key pair and sends the public half, RSA-encrypted with a fixed server key. It then decrypts
 * the reply with the private half into an UpdateKeyModel and stores that model's key, cid and
 * server time. encrypt, decrypt and getCid read the shared key and fall back to an empty or null
 * result when none is stored. getMethodTag reads a MethodTag annotation from the Retrofit method
 * behind an OkHttp request.
 */
package app.security

import android.content.Context
import android.util.Base64
import app.annotation.MethodTag
import app.auth.RsaCipher
import app.auth.TimeUtil
import app.config.ServerEnvironment
import app.network.AppEnvironment
import app.util2.JsonUtil
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.torleren.ferrari.net.service.model.data.UpdateKeyModel
import com.torleren.ferrari.net.service.model.request.MetaObject
import logging.AppLogger
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import retrofit2.Invocation
import java.security.KeyPair
import java.security.PublicKey
import kotlin.text.Charsets

object SecurityManager {

    private lateinit var publicKey: PublicKey
    private var keyPair: KeyPair? = null
    private var updateKeyModel: UpdateKeyModel? = null
    /**
     * Volatile because encrypt, decrypt and getCid read this without the lock that fetchAesKey and
     * clearKeys hold.
     */
    @Volatile
    private var aesKey: String? = null
    private var cid: String? = null
    private val serverUrl: String

    init {
        publicKey =
            if (ServerEnvironment.QA.code == 3 || ServerEnvironment.DEV.code == 3) {
                RsaCipher.parsePublicKey(
                    "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDAozh0iVTqL5Za" +
                            "ZRN36tMWwqGEUOKlnHDb+Bg7QoXBBybaIlc08XabW0Gw/I1f" +
                            "gjP4AR4oFtrzGUndTo7pzKRgdpRTkp2ybeAw74OkgV/znpem" +
                            "rIqm4iVwbdH2F4MOMSTm+sZemJ9PBcmpF8bxzHU0ayZGPeKV" +
                            "CMLHD1Hihl/ouQIDAQAB"
                )
            } else {
                RsaCipher.parsePublicKey(
                    "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDAozh0iVTqL5Za" +
                            "ZRN36tMWwqGEUOKlnHDb+Bg7QoXBBybaIlc08XabW0Gw/I1f" +
                            "gjP4AR4oFtrzGUndTo7pzKRgdpRTkp2ybeAw74OkgV/znpem" +
                            "rIqm4iVwbdH2F4MOMSTm+sZemJ9PBcmpF8bxzHU0ayZGPeKV" +
                            "CMLHD1Hihl/ouQIDAQAB"
                )
            }
        // DEV, QA and STAGING are checked in that order, and the first whose code equals 3 picks
        // the URL. If none matches, the last URL is used.
        serverUrl =
            if (ServerEnvironment.DEV.code == 3) {
                "https://dev.update-server.example/v2/sys/update"
            } else if (ServerEnvironment.QA.code == 3) {
                "https://qa.update-server.example/v2/sys/update"
            } else if (ServerEnvironment.STAGING.code == 3) {
                "https://staging.update-server.example/v2/sys/update"
            } else {
                "https://update-server.example/v2/sys/update"
            }
    }

    fun isKeyValid(): Boolean {
        AppLogger.log(
            "SecurityManager",
            "checkAESKey: aes key set = ${aesKey != null}, update key model set = ${updateKeyModel != null}"
        )
        // A missing model gives a null expiry and so false. With expiredTime 1000, a server time
        // of 900 is valid, but 1000 is not.
        return !aesKey.isNullOrBlank() && updateKeyModel?.expiredTime.let {
            it != null && it > TimeUtil.getServerTime()
        }
    }

    /**
     * Returns null for blank input or when no key is stored. Decoding runs before the key check.
     */
    fun decrypt(encrypted: String?): ByteArray? {
        if (encrypted.isNullOrBlank()) return null
        val bytes = Base64.decode(encrypted, Base64.NO_WRAP)
        val key = aesKey ?: return null
        return RsaCipher.decryptAes(bytes, key)
    }

    fun encrypt(body: ByteArray): String {
        // Without a key this returns an empty string rather than plaintext.
        val key = aesKey ?: return ""
        val bytes = RsaCipher.encryptAes(body, key)
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    fun getCid(): String {
        return aesKey?.hash() ?: ""
    }

    /**
     * Retrofit tags each request with its Invocation. Requests built elsewhere, such as the one in
     * fetchAesKey, have no tag and yield null.
     */
    fun getMethodTag(request: Request): MethodTag? {
        val invocation = request.tag(Invocation::class.java)
        val method = invocation?.method() ?: return null
        return method.annotations.find { it is MethodTag } as? MethodTag
    }

    /**
     * Shares the object lock with fetchAesKey, so a reset cannot interleave with a fetch. It
     * leaves keyPair in place; the next fetch replaces it.
     */
    @Synchronized
    fun clearKeys() {
        aesKey = null
        cid = null
        updateKeyModel = null
    }

    // Requests a new AES key: the request is RSA-encrypted with the server key,
    // the response is decrypted with a freshly generated key pair.
    @Synchronized
    fun fetchAesKey(context: Context): String? {
        AppLogger.log(
            "SecurityManager",
            "aes key set = ${aesKey != null}, update key model set = ${updateKeyModel != null}"
        )
        if (isKeyValid()) {
            return aesKey
        }
        val pair = RsaCipher.generateKeyPair()
        keyPair = pair
        // If key generation fails, the current key is returned, which may be null or expired.
        if (pair == null) return aesKey

        val json = JSONObject()
        val data = JSONObject()
        data.put("pk", RsaCipher.encodePublicKey(pair))
        // The previous cid, key hash and key length are sent only when a previous exchange stored
        // them.
        if (!cid.isNullOrBlank()) {
            data.put("cid", cid)
        }
        updateKeyModel?.aesKey?.let {
            data.put("aesSha256", it.hash())
            data.put("aesKeyLength", it.length)
        }
        data.put("meta", JSONObject(JsonUtil.toJson(MetaObject())))

        val d = data.toString()
        AppLogger.log("SecurityManager", "json length = ${d.length}")
        val d1 = d.toByteArray(Charsets.UTF_8)
        // The whole payload is encrypted with the embedded server public key, and the server's
        // reply is decrypted with the new pair's private key.
        val output = RsaCipher.encryptRsa(d1, publicKey)
        json.put("d", Base64.encodeToString(output, Base64.NO_WRAP))
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())

        val request =
            Request.Builder()
                .url(serverUrl)
                .addHeader("Package-Version", "2")
                .post(body)
                .build()
        val call = AppEnvironment.client(context)?.newCall(request)
        val response = call?.let { FirebasePerfOkHttpClient.execute(it) }
        // A missing client, failed call or empty body returns the current key unchanged.
        val body1 = response?.body()?.string() ?: return aesKey
        val objJson = JSONObject(body1)
        // org.json throws JSONException here if the reply has no obj field.
        val encryptObj = objJson.getString("obj")
        val encryptObjBytes = Base64.decode(encryptObj, Base64.NO_WRAP)
        val decryptBytes = RsaCipher.decryptRsa(encryptObjBytes, pair.private)
        updateKeyModel = JsonUtil.fromJson(String(decryptBytes, Charsets.UTF_8), UpdateKeyModel::class.java)
        updateKeyModel?.let {
            aesKey = it.aesKey
            cid = it.cid
            // Storing server time lets isKeyValid compare expiredTime against the server's clock
            // instead of the device's.
            TimeUtil.setServerTime(it.serverTime)
        }
        return aesKey
    }
}
