/*
 * Client for a bound auth service. It gives the GmsClient base the interface descriptor, start
 * action, minimum version and extra arguments that the base uses to connect. It then wraps the
 * binder the base receives in an AuthServiceProxy. The base class drives when each override is
 * called.
 */
package auth;

import gms.ClientSettings;
import gms.GmsClient;

import authapi.AuthProxyOptions;
import authapi.AuthScopes;
import gmsapi.ConnectionCallbacks;
import gmsapi.ConnectionFailedListener;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.text.TextUtils;

public final class AuthServiceClient extends GmsClient {

    private final Bundle extras;

    public AuthServiceClient(Context context, Looper loader, ClientSettings clientSettings, AuthProxyOptions extras, ConnectionCallbacks callbacks, ConnectionFailedListener listener) {
        super(context, loader, 16, clientSettings, callbacks, listener);
        // A null options object yields an empty Bundle rather than a null field, so getExtraArgs
        // has something to return without an options object.
        this.extras = extras == null ? new Bundle() : extras.getBundle();
    }

    @Override
    protected final String getServiceDescriptor() {
        return "com.google.android.gms.auth.api.internal.IAuthService";
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.auth.service.START";
    }

    @Override
    public final boolean requiresGooglePlayServices() {
        return true;
    }

    @Override
    public final int getMinApkVersion() {
        return 12451000;
    }

    @Override
    public final boolean hasAccountAndScopes() {
        ClientSettings clientSettings = getClientSettings();

        // True only when an account name is set and the scopes for AuthScopes.DEFAULT are
        // non-empty; an empty account string counts the same as none.
        return !TextUtils.isEmpty(clientSettings.getAccountName())
            && !clientSettings.getScopesFor(AuthScopes.DEFAULT).isEmpty();
    }

    @Override
    protected final IInterface createServiceInterface(IBinder service) {
        // A null binder gives null instead of a proxy.
        if (service == null) {
            return null;
        } else {
            IInterface authService = service.queryLocalInterface("com.google.android.gms.auth.api.internal.IAuthService");
            // A local interface that is already an AuthServiceProxy is reused. Anything else,
            // including the null a remote binder returns, is wrapped in a new proxy around the
            // binder.
            return authService instanceof AuthServiceProxy ? (AuthServiceProxy) authService : new AuthServiceProxy(service);
        }
    }

    @Override
    protected final Bundle getExtraArgs() {
        return this.extras;
    }
}
