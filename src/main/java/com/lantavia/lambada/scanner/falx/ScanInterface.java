/*
 * Defines the request interface from the client to the scan service and the binder plumbing around
 * it. On the service side, ScanInterfaceStub.onTransact checks the interface token and reads
 * arguments in the order the proxy wrote them. It then calls the matching method and writes a
 * no-exception header followed by the result. On the client side, asInterface returns either the
 * local stub or a ScanInterfaceProxy, whose methods write the token and arguments, transact
 * synchronously, and read back the header and result. ParcelHelper adds a presence flag so that a
 * null ScanPayload survives the trip.
 */
package com.lantavia.lambada.scanner.falx;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import app.scan.ScanPayload;

public interface ScanInterface extends IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class ScanInterfaceStub extends Binder implements
            ScanInterface {
        /**
         * Written first into every request by the proxy and enforced by onTransact, so both sides
         * must agree on it.
         */
        private static final String DESCRIPTOR = "com.lantavia.lambada.scanner.falx.IAidlFalxScanInterface";

        /** Construct the stub and attach it to the interface. */
        public ScanInterfaceStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into a ScanInterface interface,
         * generating a proxy if needed.
         */
        public static ScanInterface asInterface(final IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Within one process the stub is returned directly and calls skip parceling; across
            // processes a proxy wraps the binder.
            final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ScanInterface) {
                return (ScanInterface) iin;
            }
            return new ScanInterfaceProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(final int code, final Parcel data,
                                  final Parcel reply, final int flags) throws RemoteException {
            // Request codes in the user range must start with the descriptor token, and
            // enforceInterface throws if it does not match.
            if (code >= IBinder.FIRST_CALL_TRANSACTION
                    && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case Methods.getVersion: {
                    // getVersion takes no arguments, so the reply holds the no-exception header
                    // followed by the string.
                    final String _result = this.getVersion();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case Methods.parseApk: {
                    final String _arg0;
                    _arg0 = data.readString();
                    final String _arg1;
                    _arg1 = data.readString();
                    // Arguments are read in the order the proxy wrote them: apkPath, then
                    // packageName.
                    final ScanPayload _result = this.parseApk(_arg0, _arg1);
                    reply.writeNoException();
                    // A null payload is written as a 0 flag with no body, which the proxy turns
                    // back into null.
                    ParcelHelper.writeParcelable(reply,
                            _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case Methods.getImageHash: {
                    final byte[] _arg0;
                    // createByteArray reads the length-prefixed array written by writeByteArray,
                    // yielding a fresh array, or null for a null input.
                    _arg0 = data.createByteArray();
                    final String _result = this.getImageHash(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case Methods.getAppIconHash: {
                    final String _arg0;
                    _arg0 = data.readString();
                    final String _result = this.getAppIconHash(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case Methods.getActivityIconHash: {
                    final String _arg0;
                    _arg0 = data.readString();
                    final String _arg1;
                    _arg1 = data.readString();
                    final String _result = this.getActivityIconHash(_arg0,
                            _arg1);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case Methods.setCallback: {
                    final ScanCallback _arg0;
                    // The callback arrives as a binder. asInterface turns it into the local stub
                    // if the client is in this process, and otherwise into a proxy that calls back
                    // across processes.
                    _arg0 = ScanCallback.ScanCallbackStub.asInterface(data
                            .readStrongBinder());
                    this.setCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not listed here, including unknown ones, go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /** Proxy class used on the client side implementation. */
        private static class ScanInterfaceProxy implements ScanInterface {
            private IBinder remote;

            ScanInterfaceProxy(final IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public String getActivityIconHash(final String packageName,
                                              final String activityClassName) throws RemoteException {
                // Each proxy method obtains a request parcel and a reply parcel from the pool and
                // recycles both in finally, even when transact or readException throws.
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                String _result;

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeString(activityClassName);
                    // Flag 0 makes the call synchronous: the thread waits until the service's
                    // onTransact has written the reply.
                    this.remote.transact(Methods.getActivityIconHash, data,
                            reply, 0);
                    // Rethrows here any exception the service recorded. If the service process has
                    // died, transact throws a RemoteException such as DeadObjectException instead,
                    // which FalxClient.callService may retry once.
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public String getAppIconHash(final String packageName)
                    throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                String _result;

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    this.remote.transact(Methods.getAppIconHash, data, reply,
                            0);
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public String getImageHash(final byte[] bytes)
                    throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                String _result;

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // writeByteArray also accepts null, which the stub reads back as null.
                    data.writeByteArray(bytes);
                    this.remote.transact(Methods.getImageHash, data, reply, 0);
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public String getVersion() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                String _result;

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(Methods.getVersion, data, reply, 0);
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public ScanPayload parseApk(final String apkPath,
                                        final String packageName) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                ScanPayload _result;

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(apkPath);
                    data.writeString(packageName);

                    this.remote.transact(Methods.parseApk, data, reply, 0);
                    reply.readException();
                    // Reads the presence flag first: 0 gives null, and any other value reads a
                    // ScanPayload through its CREATOR.
                    _result = ParcelHelper.readParcelable(reply,
                            ScanPayload.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public void setCallback(final ScanCallback config)
                    throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the callback's binder, or a null binder for a null callback, so the
                    // service can call back into this process.
                    data.writeStrongInterface(config);
                    this.remote.transact(Methods.setCallback, data, reply, 0);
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
             * Stub and proxy share these codes, so each must stay unique. The numeric values, not
             * the declaration order, decide which case runs; for example, setCallback is the sixth
             * code.
             */
            static final int getVersion = IBinder.FIRST_CALL_TRANSACTION + 0;
            static final int parseApk = IBinder.FIRST_CALL_TRANSACTION + 1;
            static final int setCallback = IBinder.FIRST_CALL_TRANSACTION + 5;
            static final int getImageHash = IBinder.FIRST_CALL_TRANSACTION + 2;
            static final int getAppIconHash = IBinder.FIRST_CALL_TRANSACTION + 3;
            static final int getActivityIconHash = IBinder.FIRST_CALL_TRANSACTION + 4;
        }
    }

    String getActivityIconHash(String packageName, String activityClassName)
            throws RemoteException;

    String getAppIconHash(String packageName) throws RemoteException;

    String getImageHash(byte[] bytes) throws RemoteException;

    String getVersion() throws RemoteException;

    /**
     * The result may be null, and FalxClient.callService turns a null result into a
     * CloudLookupException.
     */
    ScanPayload parseApk(String apkPath, String packageName)
            throws RemoteException;

    /**
     * Replaces the service's callback, which is used for error and teardown notices.
     */
    void setCallback(ScanCallback callback) throws RemoteException;

    /**
     * Pairs a presence flag with the object body: writeParcelable writes 1 followed by the object,
     * or just 0 for null, and readParcelable reads that flag back. For example, a present payload
     * reads int 1, and then CREATOR.createFromParcel consumes the rest.
     */
    static class ParcelHelper {
        private static <T> T readParcelable(final Parcel parcel,
                                            final Parcelable.Creator<T> creator) {
            T obj = null;
            if (parcel.readInt() != 0)
                obj = creator.createFromParcel(parcel);
            return obj;
        }

        private static <T extends Parcelable> void writeParcelable(
                final Parcel parcel, final T obj, final int flags) {
            if (obj != null) {
                parcel.writeInt(1);
                obj.writeToParcel(parcel, flags);
            } else {
                parcel.writeInt(0);
            }
        }
    }
}
