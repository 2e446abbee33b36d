package obtatec;

import android.content.Context;

import app.vpn3.VpnConnection;
import app.vpn3.VpnEventDispatcher;
import network.VpnOptions;

/**
 * A factory for connections declared as {@link VpnConnection}
 *
 * @param <T> a sub type of {@link VpnConnection}
 */
public interface VpnConnectionFactory<T extends VpnConnection> {

    /**
     * Creates a connection object based on the given parameters
     *
     * @param context the context
     * @param callback the event dispatcher for the connection
     * @param options options for the connection
     * @return a new connection
     */
    T createVpnConnection(Context context,
        VpnEventDispatcher callback, VpnOptions options);
}
