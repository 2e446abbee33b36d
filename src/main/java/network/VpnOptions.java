package network;

/**
 * What a connection reads of the device's network before it connects.
 */
public interface VpnOptions
{
    /**
     * 2 when no network is available.
     */
    int getNetworkState();
}
