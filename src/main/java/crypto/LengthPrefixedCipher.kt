package crypto

import java.io.InputStream
import java.io.OutputStream

// Stream layout: iv length, iv, ciphertext length, ciphertext; the encrypted plaintext starts with the iv
class LengthPrefixedCipher(private val cipherProvider: CipherProvider) {
    /**
     * write(Int) keeps only the low byte, so each length is stored as one byte, mod 256. A 16-byte
     * IV plus 10 bytes of input pads to 32 bytes of ciphertext, which fits; ciphertext over 255
     * bytes would not, so decrypt skips that byte and reads the ciphertext to the end of the stream.
     */
    fun encrypt(bytes: ByteArray, outputStream: OutputStream) = cipherProvider.createEncryptCipher()
        .let { cipher ->
            cipher.doFinal(cipher.iv + bytes)
                .also { encrypted ->
                    outputStream.use {
                        outputStream.write(cipher.iv.size)
                        outputStream.write(cipher.iv)
                        outputStream.write(encrypted.size)
                        outputStream.write(encrypted)
                    }
                }
        }

    /**
     * Decryption yields the IV followed by the plaintext, so the first ivSize bytes are dropped.
     */
    fun decrypt(inputStream: InputStream) = inputStream.use {
        val ivSize = it.read()
        cipherProvider.createDecryptCipher(
            ByteArray(ivSize)
                .also { inputStream.read(it) }
        ).doFinal(
            it.apply { read() }.readBytes()
        ).drop(ivSize)
            .toByteArray()
    }
}
