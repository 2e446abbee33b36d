/*
 * Client-side base for calling a remote binder. A subclass gets a request parcel from
 * newRequestParcel, which already carries the interface token the stub checks, then writes its
 * arguments into it. It then passes the parcel to transactAndRecycle, which makes the call and
 * rethrows any exception the remote side wrote back. Both parcels are recycled afterwards, so a
 * request parcel is good for exactly one call.
 */
package app.credentials;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteProxyBase implements IInterface {
  private final IBinder remote;
  private final String interfaceDescriptor;

  protected RemoteProxyBase(IBinder remote, String interfaceDescriptor) {
    this.remote = remote;
    this.interfaceDescriptor = interfaceDescriptor;
  }

  protected final Parcel newRequestParcel() {
    Parcel data = Parcel.obtain();
    data.writeInterfaceToken(interfaceDescriptor);
    return data;
  }

  /**
   * Takes ownership of request: it is recycled here even when the call throws, so callers must not
   * touch it afterwards.
   */
  protected final void transactAndRecycle(int transactionCode, Parcel request)
      throws RemoteException {
    Parcel reply;
    reply = Parcel.obtain();
    try {
      // Flags 0 makes this a blocking call that waits for the reply.
      remote.transact(transactionCode, request, reply, 0);
      reply.readException();
    } finally {
      request.recycle();
      reply.recycle();
    }
  }

  @Override
  public final IBinder asBinder() {
    return remote;
  }
}
