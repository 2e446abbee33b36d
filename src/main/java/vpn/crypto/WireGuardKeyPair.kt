package vpn.crypto

import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.interfaces.XECPrivateKey
import java.security.interfaces.XECPublicKey
import java.util.Base64

/**
 * A new random Curve25519 (X25519) key pair for WireGuard: the public half is what the server is
 * told, the private half stays in the client's interface.
 */
class WireGuardKeyPair {
    val privateKey: Key
    val publicKey: Key

    init {
        val pair = KeyPairGenerator.getInstance("X25519").generateKeyPair()
        privateKey = Key((pair.private as XECPrivateKey).scalar.get())
        publicKey = Key.fromU((pair.public as XECPublicKey).u)
    }

    /** A 32-byte WireGuard key, written as base64 in configurations. */
    class Key(private val bytes: ByteArray) {
        init {
            require(bytes.size == KEY_LENGTH) { "A WireGuard key has $KEY_LENGTH bytes, not ${bytes.size}" }
        }

        fun toBase64(): String = Base64.getEncoder().encodeToString(bytes)

        companion object {
            const val KEY_LENGTH = 32

            /** Reads a base64 key; throws IllegalArgumentException when it is not 32 bytes. */
            fun fromBase64(base64: String): Key = Key(Base64.getDecoder().decode(base64.trim()))

            /** The little-endian 32 bytes of a Curve25519 u-coordinate. */
            internal fun fromU(u: BigInteger): Key {
                val bigEndian = u.toByteArray()
                val bytes = ByteArray(KEY_LENGTH)
                for (i in bytes.indices) {
                    val j = bigEndian.size - 1 - i
                    if (j >= 0) bytes[i] = bigEndian[j]
                }
                return Key(bytes)
            }
        }
    }
}
