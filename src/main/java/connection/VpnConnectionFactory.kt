package connection

/** The connection factory contract (obtatec) under the package the OpenVPN factory names it by. */
typealias VpnConnectionFactory<T> = obtatec.VpnConnectionFactory<T>
