package app.di2;

import app.auth.AuthStore;
import vpn.api.VpnStateService2;

/** Supplies the {@link AuthStore} built by {@link AppModule#provideAuthStore}. */
public final class AuthStoreFactory {

  private AuthStoreFactory() {
  }

  public static AuthStore provide(AppModule module,
      VpnStateService2 vpnStateGateway) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(
        module.provideAuthStore(vpnStateGateway));
  }
}
