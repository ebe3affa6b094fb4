package q3

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Cipher of the monitoring log files at rest: AES/CBC with a key made from the authentication
 * value (SHA-256) and a random IV stored in front of the data, Base64 text.
 */
object SdkManager {
    private var authenticate: String? = null

    @JvmStatic
    fun setAuthenticate(value: String?) {
        authenticate = value
    }

    private fun key(): SecretKeySpec {
        val digest = MessageDigest.getInstance("SHA-256").digest((authenticate ?: "").toByteArray(Charsets.UTF_8))
        return SecretKeySpec(digest, "AES")
    }

    @JvmStatic
    fun encrypt(data: String): String {
        val iv = ByteArray(16)
        SecureRandom().nextBytes(iv)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key(), IvParameterSpec(iv))
        return Base64.encodeToString(iv + cipher.doFinal(data.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    /** Null when the text was not written by [encrypt] with the same authentication value. */
    @JvmStatic
    fun decrypt(data: String): String? {
        return try {
            val bytes = Base64.decode(data, Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, key(), IvParameterSpec(bytes, 0, 16))
            String(cipher.doFinal(bytes, 16, bytes.size - 16), Charsets.UTF_8)
        } catch (e: Exception) {
            null
        }
    }
}
