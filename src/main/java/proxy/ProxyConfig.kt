package proxy

/** A proxy endpoint the tunnel may route flows through (FirewallManager exposes none today). */
class ProxyConfig(val host: String, val port: Int)
