package network;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the network state from the system's {@link ConnectivityManager}.
 */
public class ConnectivityMonitor implements VpnOptions
{
    public static final int NETWORK_AVAILABLE = 1;
    public static final int NETWORK_UNAVAILABLE = 2;

    private final ConnectivityManager connectivityManager;

    public ConnectivityMonitor(ConnectivityManager connectivityManager)
    {
        this.connectivityManager = connectivityManager;
    }

    @Override
    public int getNetworkState()
    {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected() ? NETWORK_AVAILABLE : NETWORK_UNAVAILABLE;
    }
}
