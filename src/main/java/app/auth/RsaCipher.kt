/*
 * Provides RSA and AES byte transforms together with RSA key pair helpers. The RSA methods split
 * input into blocks sized for the 1024-bit keys made by generateKeyPair and join the cipher
 * outputs. Public keys travel as Base64 X.509 text between encodePublicKey and parsePublicKey. The
 * AES methods use Bouncy Castle's CBC engine with PKCS7 padding, and their keys arrive as Base64
 * text.
 */
package app.auth

import android.util.Base64

import org.bouncycastle.crypto.engines.AESEngine

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Security
import java.security.spec.X509EncodedKeySpec

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

import org.bouncycastle.crypto.modes.CBCBlockCipher

import org.bouncycastle.jce.provider.BouncyCastleProvider

import org.bouncycastle.crypto.paddings.PKCS7Padding
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher

import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV

object RsaCipher {

    @Throws(
        IOException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun encryptRsa(content: ByteArray, publicKey: PublicKey): ByteArray {
        // init Security Provider
        Security.addProvider(BouncyCastleProvider())

        // With PKCS#1 v1.5 padding, a 1024-bit key takes at most 117 plain bytes per block and
        // gives 128 cipher bytes.
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)

        val outputStream = ByteArrayOutputStream()
        var offset = 0
        val inputLength = content.size
        var cache: ByteArray

        while (inputLength - offset > 0) {
            // Each chunk is encrypted on its own; 300 bytes give chunks of 117, 117 and 66, which
            // produce 3 × 128 = 384 output bytes.
            cache = if (inputLength - offset > 117) {
                cipher.doFinal(content, offset, 117)
            } else {
                cipher.doFinal(content, offset, inputLength - offset)
            }
            outputStream.write(cache, 0, cache.size)
            // Moving on by 117 even after the shorter final chunk is fine, since the loop then
            // stops.
            offset += 117
        }

        val encryptedData = outputStream.toByteArray()
        outputStream.close()
        return encryptedData
    }

    @Throws(
        IOException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun decryptRsa(content: ByteArray, privateKey: PrivateKey): ByteArray {

        // init Security Provider
        Security.addProvider(BouncyCastleProvider())

        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")

        cipher.init(Cipher.DECRYPT_MODE, privateKey)

        val outputStream = ByteArrayOutputStream()
        var offset = 0
        val inputLength = content.size
        var cache: ByteArray
        while (inputLength - offset > 0) {
            // The input must be a whole number of 128-byte RSA blocks; the 384 bytes above decrypt
            // as three blocks back to 300 bytes.
            cache = if (inputLength - offset > 128) {
                cipher.doFinal(content, offset, 128)
            } else {
                cipher.doFinal(content, offset, inputLength - offset)
            }
            outputStream.write(cache, 0, cache.size)
            offset += 128
        }

        val decryptedData = outputStream.toByteArray()
        outputStream.close()

        return decryptedData
    }

    fun encryptAes(data: ByteArray, base64Key: String): ByteArray {
        // NO_WRAP means the Base64 text has no line breaks.
        val rawSecretKey = Base64.decode(base64Key, Base64.NO_WRAP)
        val secretKey = KeyParameter(rawSecretKey)
        val blockCipher = CBCBlockCipher(AESEngine())
        val padding = PKCS7Padding()
        val cipher = PaddedBufferedBlockCipher(blockCipher, padding)

        cipher.reset()
        cipher.init(true, secretKey)

        // getOutputSize gives room for padding; 20 input bytes need 32 bytes of output.
        val minSize: Int = cipher.getOutputSize(data.size)
        val outBuf = ByteArray(minSize)

        var length = cipher.processBytes(data, 0, data.size, outBuf, 0)
        // doFinal writes the padded last block after the bytes processBytes already wrote, and the
        // sum is the real output length.
        length += cipher.doFinal(outBuf, length)

        // The result is cut to the bytes actually written, which can be fewer than the buffer
        // size.
        return outBuf.copyOfRange(0, length)
    }

    fun decryptAes(source: ByteArray, base64Key: String): ByteArray {
        val rawSecretKey = Base64.decode(base64Key, Base64.NO_WRAP)

        val secretKey = KeyParameter(rawSecretKey)

        val cipherParams = ParametersWithIV(secretKey, ByteArray(16))
        val blockCipher = CBCBlockCipher(AESEngine())
        val padding = PKCS7Padding()
        val cipher = PaddedBufferedBlockCipher(blockCipher, padding)

        cipher.reset()
        cipher.init(false, cipherParams)

        // For decryption this is an upper bound; removing the padding makes the real length
        // shorter, so the copy below trims it.
        val minSize: Int = cipher.getOutputSize(source.size)
        val outBuf = ByteArray(minSize)

        var length = cipher.processBytes(source, 0, source.size, outBuf, 0)
        length += cipher.doFinal(outBuf, length)

        return outBuf.copyOfRange(0, length)
    }

    @Throws(NoSuchAlgorithmException::class)
    fun generateKeyPair(): KeyPair {
        val keyGen = KeyPairGenerator.getInstance("RSA")
        // 1024 bits matches the 117 and 128 byte block sizes used by encryptRsa and decryptRsa.
        keyGen.initialize(1024)
        return keyGen.generateKeyPair()
    }

    fun encodePublicKey(keyPair: KeyPair): String {
        //  get keys
        val publicKey = keyPair.public

        // The encoded form is X.509 SubjectPublicKeyInfo, which parsePublicKey reads back.
        return Base64.encodeToString(publicKey.encoded, Base64.NO_WRAP)
    }

    fun parsePublicKey(publicStr: String): PublicKey {
        val buffer = Base64.decode(publicStr, Base64.NO_WRAP)
        // Expects the Base64 X.509 text that encodePublicKey produces.
        val pubKeySpec = X509EncodedKeySpec(buffer)
        val keyFactory = KeyFactory.getInstance("RSA")
        return keyFactory.generatePublic(pubKeySpec)
    }

}
