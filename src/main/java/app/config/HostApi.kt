package app.config

/**
 * A REST host of the VPN SDK with its mirror hosts, tried in turn when the host is unreachable.
 */
open class HostApi(open val host: String, open val mirrors: List<String>)
