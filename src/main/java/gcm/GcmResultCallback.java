/*
 * Binder interface that returns an integer result. onResult may throw RemoteException.
 */
package gcm;

import android.os.IInterface;
import android.os.RemoteException;

public interface GcmResultCallback extends IInterface
{
    void onResult(int result) throws RemoteException;
}
