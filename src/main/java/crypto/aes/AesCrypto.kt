package crypto.aes

import android.content.Context
import android.util.Base64
import com.vallazo.nativencrkeyption.KeyGenerator
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class AesCrypto {
    enum class CipherMode {
        CBC {
            override fun toString(): String {
                return cbcTransformation
            }
        },
        GCM {
            override fun toString(): String {
                return gcmTransformation
            }
        }
    }

    /**
     * Codec provides API to encrypt and decrypt data using AES symmetric algorithm.
     */
    companion object Codec {

        /**
         * Encrypts data using AES symmetric algorithm.
         * @param context Activity context.
         * @param data String to be encrypted.
         * @param keepKeyInMemory move key to the memory before encryption.
         * @return Encrypted data.
         * @throws KeyGenerator.ErrorStateException in case that @data is empty.
         */
        @Throws(KeyGenerator.KeyGenerationException::class)
        fun encryptString(context: Context, data: String, keepKeyInMemory: Boolean = true): String {
            // Empty input is rejected before any key is derived or cipher is created.
            if (data.isEmpty()) {
                throw KeyGenerator.ErrorStateException("Input cannot be empty")
            }

            val decodedData = data.toByteArray(defaultCharset)
            val encryptedData = encryptBytes(context, decodedData, keepKeyInMemory)
            // NO_WRAP keeps the output on one line, and decryptString must decode with the same
            // flag.
            return Base64.encodeToString(encryptedData, Base64.NO_WRAP)
        }

        /**
         * Decrypts data, which is encoded by using Base64 platform implementation,
         * using symmetric AES algorithm.
         * @param context Activity context.
         * @param base64EncodedData Base64 encoded string.
         * @param keepKeyInMemory move key to the memory before decryption.
         * @return Decrypted data.
         * @throws KeyGenerator.ErrorStateException in case that @base64EncodedData is empty.
         */
        @Throws(KeyGenerator.KeyGenerationException::class)
        fun decryptString(context: Context,
                          base64EncodedData: String,
                          keepKeyInMemory: Boolean = true): String {
            if (base64EncodedData.isEmpty()) {
                throw KeyGenerator.ErrorStateException("Input cannot be empty")
            }

            // The string is expected to be Base64 of the IV plus ciphertext layout produced by
            // encryptBytes.
            val decodedCipherData =
                    Base64.decode(base64EncodedData, Base64.NO_WRAP)
            val plainData = decryptBytes(context, decodedCipherData, keepKeyInMemory)
            // Decoding uses the same UTF-16 charset as encryptString, so only strings encrypted
            // there round-trip correctly.
            return String(plainData, defaultCharset)
        }

        /**
         * Encrypts data using AES symmetric algorithm.
         * @param context Activity context.
         * @param decodedData Data to be encrypted.
         * @param keepKeyInMemory move key to the memory before encryption.
         * @return Encrypted data.
         * @throws KeyGenerator.ErrorStateException in case that @decodedData is empty.
         */
        @Throws(KeyGenerator.KeyGenerationException::class)
        fun encryptBytes(context: Context,
                         decodedData: ByteArray,
                         keepKeyInMemory: Boolean): ByteArray {
            if (decodedData.isEmpty()) {
                throw KeyGenerator.ErrorStateException("Input cannot be empty")
            }

            // The enum's toString returns the full transformation string, for example
            // "AES/GCM/NoPadding", which is what Cipher.getInstance expects.
            val cipher = Cipher.getInstance(cipherMode.toString())
            val secrandom = SecureRandom.getInstance(prngAlgorithm)

            // Generate a random 16-byte initialisation vector (IV)
            val iv = ByteArray(cipher.blockSize)
            secrandom.nextBytes(iv)
            val ivParams = IvParameterSpec(iv)

            when (cipherMode) {
                CipherMode.CBC -> cipher.init(Cipher.ENCRYPT_MODE,
                        deriveKey(context, keepKeyInMemory),
                        ivParams)
                // For GCM only the IV bytes are reused; ivParams is kept so the same iv array is
                // written into the output below.
                CipherMode.GCM -> cipher.init(Cipher.ENCRYPT_MODE,
                        deriveKey(context, keepKeyInMemory),
                        GCMParameterSpec(gcmTagLength, iv))
            }
            val encrypted = cipher.doFinal(decodedData)

            // Return non base64 encoded IV(16 bytes) + encrypted data
            val ivAndEncrypted = ByteArray(ivParams.iv.size + encrypted.size)
            System.arraycopy(ivParams.iv, 0,
                    ivAndEncrypted, 0, ivParams.iv.size)
            System.arraycopy(encrypted, 0,
                    ivAndEncrypted, ivParams.iv.size, encrypted.size)

            return ivAndEncrypted
        }

        /**
         * Decrypts raw data using AES symmetric algorithm.
         * @param context Activity context.
         * @param decodedCipherData Data to be decrypted.
         * @param keepKeyInMemory move key to the memory before decryption.
         * @return Decrypted data.
         * @throws KeyGenerator.ErrorStateException in case that @decodedCipherData is empty.
         */
        @Throws(KeyGenerator.KeyGenerationException::class)
        fun decryptBytes(context: Context,
                         decodedCipherData: ByteArray,
                         keepKeyInMemory: Boolean): ByteArray {
            if (decodedCipherData.isEmpty()) {
                throw KeyGenerator.ErrorStateException("Input cannot be empty")
            }

            val cipher = Cipher.getInstance(cipherMode.toString())

            // Get the first BLOCK_SIZE bytes of the cipher data as IV params;
            // the actual payload follows them.
            val blockSize = cipher.blockSize
            val iv = ByteArray(blockSize)
            // Input shorter than one block makes this copy throw, because only the empty case is
            // rejected above.
            System.arraycopy(decodedCipherData, 0, iv, 0, cipher.blockSize)

            when (cipherMode) {
                CipherMode.CBC -> cipher.init(Cipher.DECRYPT_MODE,
                        deriveKey(context, keepKeyInMemory),
                        IvParameterSpec(iv))
                CipherMode.GCM -> cipher.init(Cipher.DECRYPT_MODE,
                        deriveKey(context, keepKeyInMemory),
                        GCMParameterSpec(gcmTagLength, iv))
            }
            // Everything after the IV is ciphertext, including the GCM tag, so this length must
            // not be trimmed further.
            val cipherData = ByteArray(decodedCipherData.size - blockSize)
            System.arraycopy(decodedCipherData,
                    blockSize,
                    cipherData,
                    0,
                    cipherData.size)

            // In GCM mode this throws if the tag does not verify, so tampered or wrongly keyed
            // data never returns plaintext.
            return cipher.doFinal(cipherData)
        }

        @Throws(KeyGenerator.KeyGenerationException::class, NoSuchAlgorithmException::class)
        private fun deriveKey(context: Context, keepKeyInMemory: Boolean): SecretKeySpec {
            // The raw key from KeyGenerator is hashed with SHA-256 below, which always yields 32
            // bytes, so AES-256 is used whatever the source key length.
            var key = KeyGenerator().getKey(context, keepKeyInMemory)
            val digester = MessageDigest.getInstance(digestAlgorithm)
            digester.update(key, 0, key.size)
            key = digester.digest()
            return SecretKeySpec(key, keyAlgorithm)
        }

        /**
         * GCM is the only mode selected here, so the CBC branches in encryptBytes and decryptBytes
         * run only if this value is changed.
         */
        private var cipherMode = CipherMode.GCM
        private var cbcTransformation = "AES/CBC/PKCS7Padding"
        private var gcmTransformation = "AES/GCM/NoPadding"
        private var digestAlgorithm = "SHA-256"
        private var prngAlgorithm = "SHA1PRNG"
        private var keyAlgorithm = "AES"
        /**
         * Strings are encoded as UTF-16, so encryptString and decryptString must share this
         * charset or decrypted text will not match the input.
         */
        private val defaultCharset = Charset.forName("UTF-16")
        /**
         * The tag length is in bits, so 128 means a 16-byte authentication tag appended to the GCM
         * ciphertext.
         */
        private var gcmTagLength = 128
    }
}
