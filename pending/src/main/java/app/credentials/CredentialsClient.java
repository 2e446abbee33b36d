/*
 * Builds a Play services client for the credentials service on top of GmsClient. The constructor
 * copies the caller's options, or the static default when none are given, into a builder and sets
 * a fresh random token on it. It keeps the object built from that builder for the life of the
 * client. The base class binds using the start action and descriptor returned here, wraps the
 * binder through createServiceInterface, and takes each request's extra arguments from that kept
 * object.
 */
package app.credentials;

import R5.f_2;
import R5.g_2;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.common.api.GoogleApiClient;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

public final class CredentialsClient extends GmsClient {

  private final g_2 credentialsApi;
  public CredentialsClient(
      Context context,
      Looper looper,
      ClientSettings clientSettings,
      g_2 credentialsOptions,
      GoogleApiClient.ConnectionCallbacks connectionCallbacks,
      GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
    super(
        context,
        looper,
        68,
        clientSettings,
        connectionCallbacks,
        connectionFailedListener);
    // A null options argument falls back to g_2.s, so the builder below always has a source to
    // copy from.
    if (credentialsOptions == null) {
      credentialsOptions = g_2.s;
    }
    f_2 credentialsOptionsBuilder =
        new f_2(credentialsOptions);
    // A new token is drawn per client, so two clients built from the same options still carry
    // different tokens.
    credentialsOptionsBuilder.a(RandomTokenGenerator.generateToken());
    this.credentialsApi = new g_2(credentialsOptionsBuilder);

  }
  @Override
  protected final String getServiceDescriptor() {
    // This descriptor must match the string passed to queryLocalInterface in
    // createServiceInterface, or a local binder would never be recognised.
    return "com.google.android.gms.auth.api.credentials.internal.ICredentialsService";
  }

  @Override
  protected final String getStartServiceAction() {
    return "com.google.android.gms.auth.api.credentials.service.START";
    }

  @Override
  public final int getMinApkVersion() {
    return 12800000;
  }

  @Override
  protected final IInterface createServiceInterface(IBinder iBinder) {
    // A null binder yields a null interface rather than an exception.
    if(iBinder == null) {
      return null;
    }
    IInterface queryLocal =
        iBinder.queryLocalInterface("com.google.android.gms.auth.api.credentials.internal.ICredentialsService");
    // When the binder lives in this process and already holds a proxy, it is reused as is;
    // otherwise every call goes through a new proxy that marshals over the binder.
    if(queryLocal instanceof CredentialsServiceProxy) {
        return (CredentialsServiceProxy) queryLocal;
    }

    return new CredentialsServiceProxy(iBinder);
  }

  @Override
  protected final Bundle getGetServiceRequestExtraArgs() {
    return credentialsApi.a();
  }
}
