package app.dns

import com.lantavia.epaassdk.wp.WhitelistedDomain

object DomainNormalizer {
    /**
     * Remove a leading "0x" if present.
     */
    fun stripHexPrefix(rawHex: String): String =
        rawHex.removePrefix("0x")

    /**
     * Decode a hex string, with or without a leading "0x", into a UTF-8 string.
     */
    fun decodeHex(input: String): String =
        stripHexPrefix(input)
            .chunked(2)
            .map { it.toInt(16).toByte() }
            .toByteArray()
            .toString(Charsets.UTF_8)

    /**
     * Strip the scheme and a leading "www.", and cut at the first '/', '?' or '#'.
     */
    fun hostOf(wd: WhitelistedDomain): String {
        return wd.domain
            .replace(Regex("^[^:/]*://"), "")
            .replace(Regex("^www\\."), "")
            .run { indexOfFirst { it == '/' || it == '?' || it == '#' }.let { i ->
                if (i == -1) this else substring(0, i)
            } }
    }
}
