package app.vpn.state

/**
 * Watches the VPN engine's external state listeners (the VPN SDK's helper); the engine's graph
 * supplies it.
 */
interface StateMonitor
