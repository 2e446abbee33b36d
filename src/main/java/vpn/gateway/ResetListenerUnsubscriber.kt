/*
 * Close action for the reset flow that clears the protocol listener on the gateway's VPN manager.
 */
package vpn.gateway

internal class ResetListenerUnsubscriber(private val gateway: ModuleExternalListenResetGateway) :
    () -> Unit {
    override fun invoke() {
        gateway.api.setProtocolListener(null)
    }
}
