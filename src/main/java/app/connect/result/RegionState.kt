package app.connect.result

/**
 * The VPN connection's threat-protection preparation (RegionStateImpl over the API configuration
 * and its updater); its users call no member of it.
 */
interface RegionState
