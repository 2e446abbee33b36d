package vpn.gateway

import app.vpn.config.DeviceUniqueId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import vpn.api.ConnectionStatusService
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID

/**
 * Generates UUIDs carrying version 5 bits from the SHA-256 hash of a string.
 */
internal class UuidV5UuidGeneratorGateway : ConnectionStatusService {

    /**
     * Each collection hashes a fresh random UUID string, so the emitted id differs on every call.
     */
    override fun getDeviceUniqueId(): Flow<DeviceUniqueId> = flow {
        val name = UUID.randomUUID().toString()
        try {
            val deviceUniqueId = nameToUuid(name).toString()
            emit(DeviceUniqueId(deviceUniqueId))
        } catch (exception: Exception) {
            // Only a missing SHA-256 provider is mapped to ConnectionStatusException.
            throw when (exception) {
                is NoSuchAlgorithmException -> ConnectionStatusService.ConnectionStatusException()
                else -> exception
            }
        }
    }

    private fun nameToUuid(name: String): UUID {
        val md = MessageDigest.getInstance("SHA-256")
        // SHA-256 yields 32 bytes, and only the first 16 are used.
        val digest = md.digest(name.toByteArray(Charsets.UTF_8))

        var mostSigBits: Long = digest.readLong(0)
        var leastSigBits: Long = digest.readLong(8)

        // Set the version field (version 5) in the most significant bits
        mostSigBits = mostSigBits and 0xf000L.inv()
        mostSigBits = mostSigBits or 0x5000L

        // Set the variant field (variant 2) in the least significant bits
        leastSigBits = leastSigBits and 0x3fffffffffffffffL
        // Long.MIN_VALUE sets the top bit; with the mask above, the two top bits become 10.
        leastSigBits = leastSigBits or Long.MIN_VALUE

        return UUID(mostSigBits, leastSigBits)
    }

    // Reads 8 bytes starting at offset as a big-endian long
    private fun ByteArray.readLong(offset: Int): Long {
        var result = 0L
        // Needs offset + 7 within bounds; offsets 0 and 8 fit the 32-byte digest.
        for (i in offset..offset + 7) {
            result = result shl 8 or (this[i].toLong() and 0xff)
        }
        return result
    }
}
