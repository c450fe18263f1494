package app.security

import android.content.Context
import android.util.Base64
import app.annotation.MethodTag
import app.auth.RsaCipher
import app.auth.TimeUtil
import app.config.ServerEnvironment
import app.network.AppEnvironment
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.torleren.ferrari.net.service.model.data.UpdateKeyModel
import com.torleren.ferrari.net.service.model.request.MetaObject
import logging.AppLogger
import oe.a0_2
import oe.u_2
import oe.z_2
import org.json.JSONObject
import qi.k_2
import java.security.KeyPair
import java.security.PublicKey
import kotlin.text.Charsets

object SecurityManager {

    private lateinit var publicKey: PublicKey
    private var keyPair: KeyPair? = null
    private var updateKeyModel: UpdateKeyModel? = null
    /**
     * Read without the lock by isKeyValid, encrypt, decrypt and getCid.
     */
    @Volatile
    private var aesKey: String? = null
    private var cid: String? = null
    private val serverUrl: String

    init {
        publicKey =
            if (ServerEnvironment.QA.code == 3 || ServerEnvironment.DEV.code == 3) {
                RsaCipher.parsePublicKey(
                    "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDtn5jyzcN/tasO" +
                            "YlE5WXU2IzEfKPbGPoZ2uY1iSO9opwoY7H6iRLgBRZAIRgjO" +
                            "aw4pnWOpwklWv52Gc+nvfZ3uTI2hX4s9YQ0qtFJIBDEGyNGC" +
                            "0aRQtdpHjhgdmnWuSxeLSgsrNGdRweICg4Z2Vq6o55d4uhTq" +
                            "wfiA7D95Bv5dlQIDAQAB"
                )
            } else {
                RsaCipher.parsePublicKey(
                    "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDtn5jyzcN/tasO" +
                            "YlE5WXU2IzEfKPbGPoZ2uY1iSO9opwoY7H6iRLgBRZAIRgjO" +
                            "aw4pnWOpwklWv52Gc+nvfZ3uTI2hX4s9YQ0qtFJIBDEGyNGC" +
                            "0aRQtdpHjhgdmnWuSxeLSgsrNGdRweICg4Z2Vq6o55d4uhTq" +
                            "wfiA7D95Bv5dlQIDAQAB"
                )
            }
        // The first environment, in the order DEV, QA, STAGING, whose code is 3 picks the URL;
        // otherwise the last one is used.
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
        // A missing model or expiry counts as expired; the expiry must be strictly after server
        // time.
        return !aesKey.isNullOrBlank() && updateKeyModel?.expiredTime.let {
            it != null && it > TimeUtil.getServerTime()
        }
    }

    fun decrypt(encrypted: String?): ByteArray? {
        if (encrypted.isNullOrBlank()) return null
        // Decoding comes before the key check, so malformed input can throw even when no key is
        // set.
        val bytes = Base64.decode(encrypted, Base64.NO_WRAP)
        val key = aesKey ?: return null
        return RsaCipher.decryptAes(bytes, key)
    }

    fun encrypt(body: ByteArray): String {
        // With no key, the body is dropped and an empty string comes back.
        val key = aesKey ?: return ""
        val bytes = RsaCipher.encryptAes(body, key)
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    fun getCid(): String {
        return aesKey?.hash() ?: ""
    }

    fun getRetryAnnotation(request: z_2): MethodTag? {
        val invocation = request.h(k_2::class.java)
        val method = invocation?.a() ?: return null
        return method.annotations.find { it is MethodTag } as? MethodTag
    }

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
        // If no key pair can be made, the current key, possibly null, is returned without a
        // request.
        if (pair == null) return aesKey

        val json = JSONObject()
        val data = JSONObject()
        data.put("pk", RsaCipher.encodePublicKey(pair))
        if (!cid.isNullOrBlank()) {
            data.put("cid", cid)
        }
        updateKeyModel?.aesKey?.let {
            data.put("aesSha256", it)
            data.put("aesKeyLength", it.length)
        }
        data.put("meta", JSONObject(MetaObject().toJson()))

        val d = data.toString()
        AppLogger.log("SecurityManager", "json length = ${d.length}")
        val d1 = d.toByteArray(Charsets.UTF_8)
        val output = RsaCipher.encryptRsa(d1, publicKey)
        json.put("d", Base64.encodeToString(output, Base64.NO_WRAP))
        val body = a0_2.c(u_2.d("application/json; charset=utf-8"), json.toString())

        val request =
            z_2.a_2()
                .i(serverUrl)
                .a("Package-Version", "2")
                .f(body)
                .b()
        val call = AppEnvironment.client(context)?.a(request)
        val response = call?.let { FirebasePerfOkHttpClient.execute(it) }
        // No client, call, response or body leaves the old key in place; a body without "obj"
        // throws.
        val body1 = response?.a()?.l() ?: return aesKey
        val objJson = JSONObject(body1)
        val encryptObj = objJson.getString("obj")
        val encryptObjBytes = Base64.decode(encryptObj, Base64.NO_WRAP)
        // Only the private half of this fetch's fresh pair can read the reply.
        val decryptBytes = RsaCipher.decryptRsa(encryptObjBytes, pair.private)
        updateKeyModel = String(decryptBytes, Charsets.UTF_8).fromJson(UpdateKeyModel::class.java)
        // A null parse clears the model but keeps the old aesKey and cid, so the next isKeyValid
        // fails.
        updateKeyModel?.let {
            aesKey = it.aesKey
            cid = it.cid
            // Later expiry checks compare against this server-supplied time.
            TimeUtil.setServerTime(it.serverTime)
        }
        return aesKey
    }
}
