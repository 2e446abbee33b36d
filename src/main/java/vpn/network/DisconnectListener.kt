/*
 * Callbacks that NetworkChangeHandler uses to report a stop caused by a network change, or the
 * need to reconnect.
 */
package vpn.network

interface DisconnectListener {
    enum class DisconnectReason { UserRequest, DifferentNetwork }
    fun onDisconnected(reason: DisconnectReason)
    fun onReconnectRequired()
}
