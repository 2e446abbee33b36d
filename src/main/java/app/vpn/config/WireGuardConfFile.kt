/*
 * Holds the values of a WireGuard configuration file: DNS servers, interface address and private
 * key, plus allowed IPs, endpoint and public key.
 */
package app.vpn.config

data class WireGuardConfFile(
    val dns: List<String>,
    val address: String,
    val privateKey: String,
    val allowedIps: List<String>,
    val endpoint: String,
    val publicKey: String,
) {
    override fun toString(): String {
        return "WireGuardConf(dns=$dns, address=$address, privateKey=$privateKey, allowedIps=$allowedIps, endpoint=$endpoint, publicKey=$publicKey)"
    }
}
