package app.connect.result

/**
 * The OpenVPN ports the VPN connection reads (OpenVpnPortsHolder over the ports repository); its
 * users call no member of it.
 */
interface ProtocolState
