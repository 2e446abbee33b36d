/*
 * Holds a DNS lookup's domain, blocked threats, block reason and categories.
 */
package app.dns

data class DnsQueryData(
    val domain: String,
    val blockedThreats: List<String>,
    val blockedReason: Int,
    val extraData: String?,
    val categories: List<String>
) {
    companion object
}
