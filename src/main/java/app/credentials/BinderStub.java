/*
 * Server-side base for a binder interface. The constructor attaches this object under its
 * descriptor, so an in-process queryLocalInterface returns it directly. onTransact checks the
 * interface token on ordinary calls and passes them to dispatchTransaction.
 */
package app.credentials;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BinderStub extends Binder implements IInterface {
  protected BinderStub(String interfaceDescriptor) {
    attachInterface(this, interfaceDescriptor);
  }

  protected boolean dispatchTransaction(
      int transactionCode, Parcel data, Parcel reply, int flags) throws RemoteException {
    throw null;
  }

  @Override
  public final IBinder asBinder() {
    return this;
  }

  @Override
  public final boolean onTransact(int transactionCode, Parcel data, Parcel reply, int flags) throws
      RemoteException {
    // Codes above the user call range are offered to Binder's own handling first.
    if (transactionCode > 0xffffff) {
      if (super.onTransact(transactionCode, data, reply, flags)) {
        return true;
      }
    } else {
      // enforceInterface throws a SecurityException unless the caller wrote the matching token
      // first, as RemoteProxyBase.newRequestParcel does.
      data.enforceInterface(getInterfaceDescriptor());
    }
    return (dispatchTransaction(transactionCode, data, reply, flags));
  }
}
