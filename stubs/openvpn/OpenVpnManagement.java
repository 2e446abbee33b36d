package openvpn;

import connection.ConnectionManagement;

/**
 * Stand-in for OpenVPN for Android's {@code OpenVPNManagement}: the control channel to the running OpenVPN process.
 */
public interface OpenVpnManagement extends ConnectionManagement {
    boolean disconnect(boolean replaceConnection);

    void reconnect();
}
