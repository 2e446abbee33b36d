package address

/**
 * Tells IP literals and host names apart without any lookup.
 */
object AddressRules {
    private val IPV4 = Regex("""^((25[0-5]|2[0-4]\d|1\d\d|[1-9]?\d)\.){3}(25[0-5]|2[0-4]\d|1\d\d|[1-9]?\d)$""")
    private val IPV6 = Regex("""^[0-9a-fA-F:]*:[0-9a-fA-F:.]*$""")
    private val LABEL = Regex("""^(?!-)[A-Za-z0-9-]{1,63}(?<!-)$""")

    fun isIpAddress(value: String): Boolean = IPV4.matches(value) || (IPV6.matches(value) && value.count { it == ':' } >= 2)

    fun isHostname(value: String): Boolean {
        if (value.isEmpty() || value.length > 253 || isIpAddress(value)) return false
        val labels = value.trimEnd('.').split('.')
        return labels.size >= 2 && labels.all { LABEL.matches(it) } && !labels.last().all { it.isDigit() }
    }
}
