/*
 * Checks the RSA and AES helpers in RsaCipher, the session key kept by SecurityManager, and the
 * two OkHttp interceptors that encrypt request bodies and decrypt reply objects. installKey writes
 * a key straight into SecurityManager's private fields by reflection, so tests run without a key
 * exchange. noKey clears the key before and after each test, so none carries over. exchange builds
 * a client whose last interceptor answers in place of a server, so the encrypt and decrypt steps
 * run on a real chain with no network.
 */
package app.security

import android.util.Base64
import app.auth.RsaCipher
import app.network.interceptor.DataDecryptInterceptor
import app.network.interceptor.DataEncryptInterceptor
import com.torleren.ferrari.net.service.model.data.UpdateKeyModel
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class TransportCryptoTest {
    /**
     * A 16-byte AES key holding bytes 0 to 15, in Base64 without line breaks, which is the form
     * both the helpers and the JCE check below decode.
     */
    private val key = Base64.encodeToString(ByteArray(16) { it.toByte() }, Base64.NO_WRAP)

    private fun installKey(aes: String?) {
        // Sets private fields on the SecurityManager object. updateKeyModel gets an expiry ten
        // minutes ahead, and after this isKeyValid returns true.
        fun set(name: String, v: Any?) = SecurityManager::class.java.getDeclaredField(name).apply { isAccessible = true }.set(SecurityManager, v)
        set("aesKey", aes)
        set("updateKeyModel", UpdateKeyModel().apply { aesKey = aes; expiredTime = System.currentTimeMillis() + 600_000 })
    }

    @Before @After fun noKey() = SecurityManager.clearKeys()

    @Test fun rsaEncryptsIn117ByteChunksAndDecryptsIn128ByteBlocks() {
        val pair = RsaCipher.generateKeyPair()
        val plain = ByteArray(300) { (it * 7).toByte() }
        val sealed = RsaCipher.encryptRsa(plain, pair.public)
        // Three 128-byte blocks for 300 plain bytes means each block carries at least 100 and
        // fewer than 150 bytes of input.
        assertEquals(3 * 128, sealed.size)
        assertArrayEquals(plain, RsaCipher.decryptRsa(sealed, pair.private))
        // The public key survives encoding and parsing: a round-tripped key still encrypts for the
        // original private key.
        val restored = RsaCipher.parsePublicKey(RsaCipher.encodePublicKey(pair))
        assertArrayEquals(plain, RsaCipher.decryptRsa(RsaCipher.encryptRsa(plain, restored), pair.private))
    }

    @Test fun aesIsCbcPkcs7WithZeroIvAndTheSessionIdIsTheKeysSha256() {
        val plain = "{\"email\":\"ann@example.com\"}".toByteArray()
        val sealed = RsaCipher.encryptAes(plain, key)
        val jce = Cipher.getInstance("AES/CBC/PKCS5Padding")
        // Decrypting with the standard JCE cipher and an all-zero 16-byte IV pins the helper's
        // output format without relying on its own decrypt. JCE's PKCS5Padding pads to the 16-byte
        // AES block.
        jce.init(Cipher.DECRYPT_MODE, SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES"), IvParameterSpec(ByteArray(16)))
        assertArrayEquals(plain, jce.doFinal(sealed))
        assertArrayEquals(plain, RsaCipher.decryptAes(sealed, key))

        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", "abc".hash())
        // With no key installed, encrypt returns an empty string.
        assertEquals("", SecurityManager.encrypt(plain))
        installKey(key)
        assertTrue(SecurityManager.isKeyValid())
        // The session id is the hash of the Base64 key string, not of its raw bytes.
        assertEquals(key.hash(), SecurityManager.getCid())
        assertArrayEquals(plain, SecurityManager.decrypt(SecurityManager.encrypt(plain)))
    }

    /** The two interceptors against a fake server at the end of the chain: no network. */
    private fun exchange(server: (Request) -> String): String {
        // Interceptors run in the order added. A request passes encrypt, then decrypt, then the
        // fake server, and the reply returns through decrypt before encrypt. The last interceptor
        // builds a 200 reply without calling proceed, so nothing leaves the process.
        val client = OkHttpClient.Builder()
            .addInterceptor(DataEncryptInterceptor(RuntimeEnvironment.getApplication()))
            .addInterceptor(DataDecryptInterceptor())
            .addInterceptor(Interceptor { chain ->
                Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create(MediaType.parse("application/json"), server(chain.request()))).build()
            }).build()
        val body = RequestBody.create(MediaType.parse("application/json"), "{\"email\":\"ann@example.com\"}")
        return client.newCall(Request.Builder().url("https://api.esim-store.example/userInfo").post(body).build()).execute().body()!!.string()
    }

    @Test fun bodiesGoOutEncryptedRepliesComeBackDecryptedAndKeyErrorsDropTheKey() {
        installKey(key)
        var seen: Request? = null
        val reply = exchange { req ->
            seen = req
            // The fake server reads the sent body, which must be Base64 text that decrypts under
            // the key to the original JSON.
            val sent = Buffer().also { req.body()!!.writeTo(it) }.readUtf8()
            assertEquals("{\"email\":\"ann@example.com\"}", String(RsaCipher.decryptAes(Base64.decode(sent, Base64.NO_WRAP), key)))
            val obj = Base64.encodeToString(RsaCipher.encryptAes("{\"balance\":5}".toByteArray(), key), Base64.NO_WRAP)
            "{\"success\":true,\"code\":\"SUCCESS\",\"msg\":\"\",\"obj\":\"$obj\"}"
        }
        // Outgoing requests carry Package-Version 1 and the key's hash as RT-Session-Id.
        assertEquals("1", seen!!.header("Package-Version"))
        assertEquals(key.hash(), seen!!.header("RT-Session-Id"))
        // The obj sent as encrypted Base64 text reaches the caller as a JSON object.
        assertEquals(5, JSONObject(reply).getJSONObject("obj").getInt("balance"))

        val error = "{\"success\":false,\"code\":\"RT_NOBEL_ERROR_208\",\"msg\":\"x\",\"obj\":null}"
        // A failed reply with this code passes through unchanged, and afterwards no valid key
        // remains.
        assertEquals(error, exchange { error })
        assertFalse(SecurityManager.isKeyValid())
    }
}
