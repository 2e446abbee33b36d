/*
 * A dispatcher that also controls one connection built from a factory.
 */
package app.vpn3;

import obtatec.VpnConnectionFactory;

public interface VpnManager2 extends VpnEventDispatcher
{
    void connect(VpnConnectionFactory<? extends VpnConnection> connectionFactory);

    void disconnect();

    int getCurrentState();
}
