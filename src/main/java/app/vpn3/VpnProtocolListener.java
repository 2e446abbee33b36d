/*
 * Callback told which of three protocols is now in use.
 */
package app.vpn3;

public interface VpnProtocolListener
{
    void onProtocolChanged(VpnProtocol protocol);

    enum VpnProtocol
    {
        WIREGUARD, IKE_V2, OPENVPN
    }
}
