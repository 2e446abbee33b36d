/*
 * Builds the Connector with AppModule.provideConnectWithOpenVpnInteractor from six collaborators:
 * the VpnConnectionService, the VpnSetupSource, the ConnectionInfoRepository, the
 * BestServerProvider, the UserAccountProvider and the VpnStateService2. get resolves the matching
 * providers in that order and passes them to the static provide, which forwards them unchanged and
 * rejects a null result. Unlike ManagerFactory, ProfileFactory, ServiceBindingFactory and
 * ServiceFactory, it takes no TokenRefresher or ActiveUserSessionRepository.
 */
package app.di2;

import javax.inject.Provider;

import domain.location.VpnSetupSource;
import app.account.BestServerProvider;
import app.account.UserAccountProvider;
import app.connect.result.Connector;
import vpn.api.VpnConnectionService;
import vpn.api.VpnStateService2;
import app.repository.ConnectionInfoRepository;

/** Supplies the {@link Connector} built by {@link AppModule}. */
public final class RepositoryFactory implements Provider<Connector> {
  private final AppModule module;
  private final Provider<VpnConnectionService> settingsProvider;
  /**
   * keyProvider supplies the VpnSetupSource and storeProvider the ConnectionInfoRepository, the
   * second and third arguments of provide.
   */
  private final Provider<VpnSetupSource> keyProvider;
  private final Provider<ConnectionInfoRepository> storeProvider;
  private final Provider<BestServerProvider> mapperProvider;
  private final Provider<UserAccountProvider> resolverProvider;
  private final Provider<VpnStateService2> cacheProvider;

  public RepositoryFactory(
      AppModule module,
      Provider<VpnConnectionService> settingsProvider,
      Provider<VpnSetupSource> keyProvider,
      Provider<ConnectionInfoRepository> storeProvider,
      Provider<BestServerProvider> mapperProvider,
      Provider<UserAccountProvider> resolverProvider,
      Provider<VpnStateService2> cacheProvider) {
    this.module = module;
    this.settingsProvider = settingsProvider;
    this.keyProvider = keyProvider;
    this.storeProvider = storeProvider;
    this.mapperProvider = mapperProvider;
    this.resolverProvider = resolverProvider;
    this.cacheProvider = cacheProvider;
  }

  /**
   * Six collaborators are passed to provideConnectWithOpenVpnInteractor. The field cacheProvider holds the
   * VpnStateService2 that arrives here as vpnConnectivityGateway, and mapperProvider holds the
   * BestServerProvider.
   */
  public static Connector provide(
      AppModule module,
      VpnConnectionService settingsRepository,
      VpnSetupSource userCredentialsRepository,
      ConnectionInfoRepository connectionInfoRepository,
      BestServerProvider currentServerHolder,
      UserAccountProvider currentAccountHolder,
      VpnStateService2 vpnConnectivityGateway) {
    // The module's handler is wrapped by Preconditions.checkNotNullFromProvides before it is returned.
    return dagger.internal.Preconditions.checkNotNullFromProvides(
        module.provideConnectWithOpenVpnInteractor(
            settingsRepository,
            userCredentialsRepository,
            connectionInfoRepository,
            currentServerHolder,
            currentAccountHolder,
            vpnConnectivityGateway));
  }

  @Override
  public Connector get() {
    // Six providers are resolved per call, the VpnStateService2 last, matching the position of
    // vpnConnectivityGateway in provide.
    return provide(module, settingsProvider.get(), keyProvider.get(),
        storeProvider.get(),
        mapperProvider.get(), resolverProvider.get(), cacheProvider.get());
  }

}
