package crypto

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Test

class LengthPrefixedCipherTest {
    private val key = SecretKeySpec(ByteArray(16) { it.toByte() }, "AES")
    private val cipher = LengthPrefixedCipher(object : CipherProvider {
        override fun createEncryptCipher(): Cipher =
            Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(Cipher.ENCRYPT_MODE, key) }

        override fun createDecryptCipher(iv: ByteArray): Cipher =
            Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv)) }
    })

    @Test
    fun inputWhoseCiphertextPasses255BytesDecryptsToItself() {
        val bytes = ByteArray(300) { it.toByte() }
        val stored = ByteArrayOutputStream().also { cipher.encrypt(bytes, it) }.toByteArray()
        assertArrayEquals(bytes, cipher.decrypt(ByteArrayInputStream(stored)))
    }
}
