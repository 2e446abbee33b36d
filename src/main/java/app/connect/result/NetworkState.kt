package app.connect.result

/**
 * The connection info the VPN connection reads (ConnectionInfoHolder over the
 * ConnectionInfoRepository); its users call no member of it.
 */
interface NetworkState
