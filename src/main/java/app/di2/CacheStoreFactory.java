package app.di2;

import android.app.Application;

import app.vpn3.VpnManager2;
import vpn.api.VpnStateService2;

import javax.inject.Provider;

/** Supplies the {@link VpnStateService2} built by {@link VpnGatewayModule}. */
public final class CacheStoreFactory implements Provider<VpnStateService2> {
  private final VpnGatewayModule module;

  private final Provider<VpnManager2> configProvider;

  private final Provider<Application> applicationProvider;

  public CacheStoreFactory(
      VpnGatewayModule module,
      Provider<VpnManager2> configProvider,
      Provider<Application> applicationProvider) {
    this.module = module;
    this.configProvider = configProvider;
    this.applicationProvider = applicationProvider;
  }

  /**
   * Static counterpart of the constructor, so code that wires the graph can build the factory
   * without calling new.
   */
  public static CacheStoreFactory create(
      VpnGatewayModule module,
      Provider<VpnManager2> configProvider,
      Provider<Application> applicationProvider) {
    return new CacheStoreFactory(module, configProvider, applicationProvider);
  }

  /**
   * Builds the service directly from already-resolved arguments, so callers that hold the values
   * can skip the providers. The module's result is passed through Preconditions.checkNotNullFromProvides before it is returned.
   */
  public static VpnStateService2 provide(
      VpnGatewayModule module, VpnManager2 vpnManager, Application application) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(module.provideConnectivityGateway(vpnManager, application));
  }

  @Override
  public VpnStateService2 get() {
    // Each call resolves both providers afresh and builds a new service; this factory caches
    // nothing itself.
    return provide(module, configProvider.get(), applicationProvider.get());
  }
}
