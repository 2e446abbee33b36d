package app.ipc.support;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Server side of a binder interface, registered under the descriptor so local callers can get the
 * object directly.
 */
public class RemoteStub extends Binder implements IInterface {

    protected RemoteStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    /**
     * User calls must carry the matching interface token, or enforceInterface throws; system codes
     * the base class does not handle fall through to dispatch.
     */
    @Override
    public final boolean onTransact(int methodCode, Parcel params, Parcel reply, int extra) throws RemoteException {
        // codes above the last user call are system transactions
        if (methodCode > IBinder.LAST_CALL_TRANSACTION) {
            boolean handled = super.onTransact(methodCode, params, reply, extra);

            if (handled) {
                return true;
            }
        } else {
            params.enforceInterface(getInterfaceDescriptor());
        }

        return dispatchTransaction(methodCode, params, reply, extra);
    }

    /**
     * Subclasses override this; the base version throws NullPointerException.
     */
    protected boolean dispatchTransaction(int methodCode, Parcel params, Parcel reply, int extra) throws RemoteException {
        throw null;
    }
}
