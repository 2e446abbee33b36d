package openvpn;

import android.os.RemoteException;

/**
 * Stand-in for OpenVPN for Android's {@code IOpenVPNServiceInternal}: what a client of the running OpenVPN service
 * may ask of it.
 */
public interface IOpenVpnBinder {
    boolean stopVPN(boolean replaceConnection) throws RemoteException;
}
