package app.vpn.config

/**
 * State of the VPN tunnel as the connect interactors and the state gateway report it, with a
 * detail message. There are four kinds (idle, connecting, connected, disconnected); the finer
 * states are kinds of these: progress steps and reconnecting are connecting, disconnecting and
 * the error and failure states are disconnected.
 */
sealed class VpnState2(open val detail: String) {

    object Idle : VpnState2("Idle")

    open class Connecting(detail: String) : VpnState2(detail)

    /** A step of the connect sequence (validating the token, fetching a configuration...). */
    class Progress(detail: String) : Connecting(detail)

    class Reconnecting(detail: String = "Reconnecting...") : Connecting(detail)

    class Connected(detail: String) : VpnState2(detail)

    open class Disconnected(detail: String) : VpnState2(detail)

    class Disconnecting(detail: String) : Disconnected(detail)

    /** A step of the connect sequence failed; the tunnel is not up. */
    class Error(detail: String) : Disconnected(detail)

    /** The connect sequence could not go on (no token, inactive account...). */
    class Failure(detail: String) : Disconnected(detail)

    override fun toString(): String = "${javaClass.simpleName}($detail)"
}
