package openvpn;

import android.app.Notification;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the OpenVPN service's bound interface (an AIDL interface of OpenVPN for Android, as the app's module
 * extends it): the internal binder and the foreground notification. {@link Stub} is the in-process side.
 */
public interface IOpenVpnService extends IInterface {
    IOpenVpnBinder getOpenVpnBinder() throws RemoteException;

    void setNotification(int id, Notification notification) throws RemoteException;

    abstract class Stub extends Binder implements IOpenVpnService {
        private static final String DESCRIPTOR = "openvpn.IOpenVpnService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IOpenVpnService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IOpenVpnService) return (IOpenVpnService) local;
            if (binder instanceof IOpenVpnService) return (IOpenVpnService) binder;
            throw new IllegalArgumentException("not an OpenVPN service binder: " + binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
