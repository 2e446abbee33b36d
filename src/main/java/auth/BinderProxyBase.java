/*
 * Base IInterface that stores an IBinder with a descriptor string and returns that same binder
 * from asBinder.
 */
package auth;

import android.os.IBinder;
import android.os.IInterface;

public class BinderProxyBase implements IInterface {

    private final IBinder binder;
    private final String serviceDescriptor;

    protected BinderProxyBase(IBinder binder, String serviceDescriptor) {
        this.binder = binder;
        this.serviceDescriptor = serviceDescriptor;
    }

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }
}
