/*
 * Writes provider-encrypted bytes after their IV, then reads the IV back to decrypt the rest of
 * the stream.
 */
package crypto

import java.io.InputStream
import java.io.OutputStream

// Stream layout: iv length (one byte), iv, ciphertext
class IvPrefixedCipher(private val cipherProvider: CipherProvider) {
    /**
     * The IV is taken from the cipher after it is initialized, so decrypt needs no separately
     * shared IV; outputStream is closed afterwards.
     */
    fun encrypt(bytes: ByteArray, outputStream: OutputStream) = cipherProvider.createEncryptCipher()
        .let { cipher ->
            cipher.doFinal(bytes)
                .also { encrypted ->
                    outputStream.use { outputStream.write(cipher.iv.size); outputStream.write(cipher.iv); outputStream.write(encrypted) }
                }
        }

    /**
     * Closes inputStream; on an empty stream read() returns -1 and ByteArray(-1) throws.
     */
    fun decrypt(inputStream: InputStream) = inputStream.use {
        cipherProvider.createDecryptCipher(
            ByteArray(it.read())
                .also { inputStream.read(it) }
        ).doFinal(inputStream.readBytes())
    }
}
