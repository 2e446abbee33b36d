package app.ipc.support;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of a binder interface: every request parcel begins with the interface token that the
 * stub checks.
 */
public class RemoteInterfaceProxy implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected RemoteInterfaceProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    protected final Parcel obtainRequestParcel() {
        final Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(descriptor);
        return parcel;
    }

    /**
     * readException rethrows any exception the remote side wrote into the reply. Both parcels are
     * recycled even on failure, so callers must not reuse them.
     */
    protected final void transactAndRead(int method, Parcel parcel) throws RemoteException {
        final Parcel reply = Parcel.obtain();
        try {
            remote.transact(method, parcel, reply, 0);
            reply.readException();
        } finally {
            parcel.recycle();
            reply.recycle();
        }
    }

    /**
     * The transaction code is fixed at 1, so the method argument is not used.
     */
    protected final void transactOneway(int method, Parcel parcel) throws RemoteException {
        try {
            // flag 1 sends the call one-way, without a reply
            remote.transact(1, parcel, null, 1);
        } finally {
            parcel.recycle();
        }
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }
}
