package vpn.profile

import W9.j_2
import W9.q

/**
 * Groups the peer list, the client interface and the domain list into one profile value.
 */
data class VpnProfile(val peers: List<q>, val clientInterface: j_2, val domains:List<String>) {
}
