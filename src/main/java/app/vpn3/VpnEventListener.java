/*
 * Callbacks that receive state logs, data-transfer counts and stats codes.
 */
package app.vpn3;

public interface VpnEventListener
{
    void onStateChanged(VpnLog state);

    void onDataTransferred(DataTransferredInfo dataTransferredInfo);

    void onStatsChanged(int error, int errorType);
}
