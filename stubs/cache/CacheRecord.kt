// Stand-in for the DNS cache library's cache record (domain -> resolved IPs), stored as JSON by BDCache.
package cache

enum class CacheStatus { Successful, Expired, NotFound }

data class CacheRecord(
    val domain: String?,
    val onFallback: Boolean?,
    val ips: List<String>?,
    val status: CacheStatus = CacheStatus.Successful,
) {
    val summary: String
        get() = "$domain -> $ips (fallback=$onFallback, $status)"
}

/** The IPs handed back to the tunnel for a cached domain. */
data class CachedIps(val ips: List<String>)

object CacheRecordParser {
    /** The tunnel sends the IPs as one string, separated by commas, semicolons or blanks. */
    fun splitIps(ips: String): List<String> =
        ips.split(',', ';', ' ', '\n').map { it.trim() }.filter { it.isNotEmpty() }

    fun parseRecord(json: String): CacheRecord? =
        try {
            com.google.gson.Gson().fromJson(json, CacheRecord::class.java)
        } catch (e: Exception) {
            null
        }
}
