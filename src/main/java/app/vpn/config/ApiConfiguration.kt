/*
 * Holds DNS lists, request headers and mirror hosts; each defaults to empty.
 */
package app.vpn.config

data class ApiConfiguration(
    val protectedDNS: List<String> = emptyList(),
    val partnerDNS: List<String> = emptyList(),
    val headers: Map<String, String> = emptyMap(),
    val mirrors: List<String> = emptyList()
)
