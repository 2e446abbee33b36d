/*
 * Groups WireGuard peers, the client interface and a list of domains.
 */
package vpn.profile

import vpn.wireguard.ClientInterface
import vpn.wireguard.Peer

data class VpnProfile(val peers: List<Peer>, val clientInterface: ClientInterface, val domains:List<String>) {
}
