/*
 * Encrypts and decrypts with one AES/CBC key kept in the Android keystore, creating the key on
 * first use; each cipher request looks the key up again.
 */
package crypto

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

class KeystoreCipherProvider : CipherProvider {
    /**
     * load(null) must run before the AndroidKeyStore can be queried.
     */
    private val keyStore: KeyStore = KeyStore.getInstance("AndroidKeyStore").also { it.load(null) }

    override fun createEncryptCipher(): javax.crypto.Cipher = with(javax.crypto.Cipher.getInstance("AES/CBC/PKCS7Padding")) {
        // No IV is passed, so the cipher generates a random one, which callers read from
        // cipher.iv.
        init(javax.crypto.Cipher.ENCRYPT_MODE, getOrCreateKey())
        this
    }

    override fun createDecryptCipher(iv: ByteArray): javax.crypto.Cipher = with(javax.crypto.Cipher.getInstance("AES/CBC/PKCS7Padding")) {
        init(javax.crypto.Cipher.DECRYPT_MODE, getOrCreateKey(), IvParameterSpec(iv))
        this
    }

    /**
     * Generates a new key when the alias has no secret-key entry.
     */
    private fun getOrCreateKey(): SecretKey = ((keyStore.getEntry(KEY, null) as? KeyStore.SecretKeyEntry)?.secretKey ?: generateKey())

    private fun generateKey(): SecretKey = KeyGenerator.getInstance("AES", "AndroidKeyStore")
        .apply {
            val purpose = KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            // Requiring randomized encryption means encryption may not be given a caller IV, which
            // matches createEncryptCipher.
            val keyGenParamSpec = KeyGenParameterSpec.Builder(KEY, purpose)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .setUserAuthenticationRequired(false)
                .setRandomizedEncryptionRequired(true)
                .build()

            init(keyGenParamSpec)
        }
        .generateKey()

    companion object {
        // Keystore alias; changing it leaves data encrypted under the old key unreadable here.
        private const val KEY = "TriunghiulBermudelorIasiClujBucuresti"
    }
}
