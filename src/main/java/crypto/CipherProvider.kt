/*
 * Supplies initialized ciphers: encryption chooses its own IV, decryption receives it.
 */
package crypto

import javax.crypto.Cipher

interface CipherProvider {
    fun createEncryptCipher(): Cipher

    fun createDecryptCipher(iv: ByteArray): Cipher
}
