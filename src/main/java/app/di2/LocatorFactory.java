/*
 * Builds the EventBus by passing three collaborators, the VpnConnectionService, the
 * ConnectionInfoRepository and the VpnStateService2, to AppModule.provideConnectionInfoHandler.
 * get resolves them from the providers in that order and delegates to the static provide.
 */
package app.di2;

import javax.inject.Provider;

import vpn.api.VpnConnectionService;
import vpn.api.VpnStateService2;
import app.repository.ConnectionInfoRepository;
import app.connect.result.EventBus;

/** Supplies the {@link EventBus} built by {@link AppModule}. */
public final class LocatorFactory implements Provider<EventBus> {
  private final AppModule module;
  private final Provider<VpnConnectionService> settingsProvider;
  private final Provider<ConnectionInfoRepository> cacheProvider;
  /**
   * Holds the VpnStateService2 provider; the resulting service is the third argument, named
   * vpnConnectivityGateway in provide.
   */
  private final Provider<VpnStateService2> storeProvider;

  public LocatorFactory(
      AppModule module,
      Provider<VpnConnectionService> settingsProvider,
      Provider<ConnectionInfoRepository> cacheProvider,
      Provider<VpnStateService2> storeProvider) {
    this.module = module;
    this.settingsProvider = settingsProvider;
    this.cacheProvider = cacheProvider;
    this.storeProvider = storeProvider;
  }

  public static EventBus provide(
      AppModule module,
      VpnConnectionService settingsRepository,
      ConnectionInfoRepository connectionInfoRepository,
      VpnStateService2 vpnConnectivityGateway) {
    // A null from provideConnectionInfoHandler makes this throw NullPointerException rather than
    // hand a null EventBus to the caller.
    return dagger.internal.Preconditions.checkNotNullFromProvides(
        module.provideConnectionInfoHandler(
            settingsRepository, connectionInfoRepository, vpnConnectivityGateway));
  }

  @Override
  public EventBus get() {
    return provide(module, settingsProvider.get(), cacheProvider.get(),
        storeProvider.get());
  }

}
