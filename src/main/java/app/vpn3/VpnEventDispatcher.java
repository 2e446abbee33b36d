/*
 * Registers event listeners and a protocol listener, and fans out stats, state and data-transfer
 * notifications to them.
 */
package app.vpn3;

public interface VpnEventDispatcher
{
    void addListener(VpnEventListener vpnEventListener);

    void setProtocolListener(VpnProtocolListener protocolListener);

    void notifyStatsChanged(int error, int errorType);

    void notifyStateChanged(VpnLog vpnConnectionLog);

    void notifyDataTransferred(DataTransferredInfo dataTransferredInfo);
}
