/*
 * Defines the two notices the scan service sends back to its client and the binder plumbing that
 * carries them. ScanCallbackStub is the receiving side: a client subclasses it, and onTransact
 * unpacks incoming transactions into onError or onServiceDestroyed. asInterface gives the sending
 * side either the local stub itself or a ScanCallbackProxy, which writes each call into a Parcel
 * and transacts it.
 */
package com.lantavia.lambada.scanner.falx;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ScanCallback extends IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class ScanCallbackStub extends Binder implements
            ScanCallback {
        /**
         * Interface token written by the proxy and checked by the stub, so both sides must use the
         * same string.
         */
        private static final String DESCRIPTOR = "com.lantavia.lambada.scanner.falx.IAidlFalxScanCallback";

        /** Construct the stub and attach it to the interface. */
        public ScanCallbackStub() {
            // Registers this object so that queryLocalInterface with the same descriptor returns
            // it within the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into a ScanCallback interface,
         * generating a proxy if needed.
         */
        public static ScanCallback asInterface(final IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A binder from this process yields the stub itself and avoids parceling, while a
            // remote one is wrapped in a proxy.
            final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ScanCallback) {
                return (ScanCallback) iin;
            }
            return new ScanCallbackProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(final int code, final Parcel data,
                                  final Parcel reply, final int flags) throws RemoteException {
            // Only user call codes carry an interface token; system codes such as
            // INTERFACE_TRANSACTION are handled without checking it.
            if (code >= IBinder.FIRST_CALL_TRANSACTION
                    && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case Methods.onError: {
                    final String _arg0;
                    _arg0 = data.readString();
                    this.onError(_arg0);
                    // Writes the no-exception header that the proxy's readException consumes.
                    reply.writeNoException();
                    return true;
                }
                case Methods.onServiceDestroyed: {
                    this.onServiceDestroyed();
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /** Proxy class used on the client side implementation. */
        private static class ScanCallbackProxy implements ScanCallback {
            private IBinder remote;

            ScanCallbackProxy(final IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onError(final String error) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(error);
                    this.remote.transact(Methods.onError, data, reply, 0);
                    // Rethrows on this side any exception the receiver wrote into the reply.
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool whether or not the transaction threw.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onServiceDestroyed() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(Methods.onServiceDestroyed,
                            data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /** Method ids. */
        private static class Methods {
            /**
             * These codes must match on both sides: onError is the first call code and
             * onServiceDestroyed the next.
             */
            static final int onError = IBinder.FIRST_CALL_TRANSACTION + 0;
            static final int onServiceDestroyed = IBinder.FIRST_CALL_TRANSACTION + 1;
        }
    }

    void onError(final String error) throws RemoteException;

    void onServiceDestroyed() throws RemoteException;
}
