/*
 * Assembles a MultihopOpenVpnConnectInteractor from eleven collaborators. Each has its own
 * provider field; get resolves all of them in the order the constructor received them and passes
 * them to the static provide, which forwards them unchanged to
 * AppModule.provideMultihopVpnConnectionHandler and rejects a null result. The parameter order of
 * the constructor, provide and the module method line up, so adding or reordering a dependency
 * means editing all three together.
 */
package app.di2;

import javax.inject.Provider;

import domain.location.ExitCityLocator;
import domain.location.VpnSetupSource;
import app.account.DeviceInfoProvider;
import app.account.TokenRefresher;
import app.account.UserAccountProvider;
import app.connect.result.MultihopOpenVpnConnectInteractor;
import vpn.api.VpnConnectionService;
import vpn.api.VpnStateService2;
import app.repository.ConnectionInfoRepository;
import app.repository.ApiConfigurationRepository;
import app.repository.ConnectionStore;
import app.repository.ActiveUserSessionRepository;

/** Supplies the {@link MultihopOpenVpnConnectInteractor} built by {@link AppModule}. */
public final class ManagerFactory implements
    Provider<MultihopOpenVpnConnectInteractor> {

  private final AppModule module;
  /**
   * The field names do not follow the types: authProvider supplies the ExitCityLocator,
   * dataProvider the DeviceInfoProvider, networkProvider the VpnStateService2, storeProvider the
   * ConnectionInfoRepository and keyProvider the VpnSetupSource.
   */
  private final Provider<ExitCityLocator> authProvider;
  private final Provider<VpnConnectionService> settingsProvider;
  private final Provider<DeviceInfoProvider> dataProvider;
  private final Provider<VpnStateService2> networkProvider;
  private final Provider<ConnectionInfoRepository> storeProvider;
  private final Provider<VpnSetupSource> keyProvider;
  /**
   * Likewise tokenProvider supplies the ApiConfigurationRepository, serverProvider the
   * ConnectionStore, headerProvider the TokenRefresher, resolverProvider the UserAccountProvider
   * and cacheProvider the ActiveUserSessionRepository.
   */
  private final Provider<ApiConfigurationRepository> tokenProvider;
  private final Provider<ConnectionStore> serverProvider;
  private final Provider<TokenRefresher> headerProvider;
  private final Provider<UserAccountProvider> resolverProvider;
  private final Provider<ActiveUserSessionRepository> cacheProvider;

  public ManagerFactory(
      AppModule module,
      Provider<ExitCityLocator> authProvider,
      Provider<VpnConnectionService> settingsProvider,
      Provider<DeviceInfoProvider> dataProvider,
      Provider<VpnStateService2> networkProvider,
      Provider<ConnectionInfoRepository> storeProvider,
      Provider<VpnSetupSource> keyProvider,
      Provider<ApiConfigurationRepository> tokenProvider,
      Provider<ConnectionStore> serverProvider,
      Provider<TokenRefresher> headerProvider,
      Provider<UserAccountProvider> resolverProvider,
      Provider<ActiveUserSessionRepository> cacheProvider) {
    this.module = module;
    this.authProvider = authProvider;
    this.settingsProvider = settingsProvider;
    this.dataProvider = dataProvider;
    this.networkProvider = networkProvider;
    this.storeProvider = storeProvider;
    this.keyProvider = keyProvider;
    this.tokenProvider = tokenProvider;
    this.serverProvider = serverProvider;
    this.headerProvider = headerProvider;
    this.resolverProvider = resolverProvider;
    this.cacheProvider = cacheProvider;
  }

  /**
   * Taking already-resolved values lets a caller build the interactor without providers; the
   * argument named authorizationInterceptor is the ApiConfigurationRepository and serviceCallbacks
   * is the VpnStateService2.
   */
  public static MultihopOpenVpnConnectInteractor provide(AppModule module,
      ExitCityLocator multihopLocationsHandler, VpnConnectionService settingsRepository,
      DeviceInfoProvider deviceInfoProvider,
      VpnStateService2 serviceCallbacks,
      ConnectionInfoRepository connectionInfoRepository,
      VpnSetupSource userCredentialsRepository,
      ApiConfigurationRepository authorizationInterceptor,
      ConnectionStore serversRepository,
      TokenRefresher accountRefreshHandler,
      UserAccountProvider currentAccountHolder,
      ActiveUserSessionRepository activeUserSessionRepository) {
    // The module's result is wrapped by Preconditions.checkNotNullFromProvides, just as for every other binding in this package.
    return dagger.internal.Preconditions.checkNotNullFromProvides(
        module.provideMultihopVpnConnectionHandler(
            multihopLocationsHandler,
            settingsRepository,
            deviceInfoProvider,
            serviceCallbacks,
            connectionInfoRepository,
            userCredentialsRepository,
            authorizationInterceptor,
            serversRepository,
            accountRefreshHandler,
            currentAccountHolder,
            activeUserSessionRepository));
  }

  @Override
  public MultihopOpenVpnConnectInteractor get() {
    // All eleven providers are resolved before the module runs, so every collaborator is obtained
    // even if building the interactor then fails.
    return provide(module, authProvider.get(), settingsProvider.get(), dataProvider.get(),
        networkProvider.get(),
        storeProvider.get(), keyProvider.get(), tokenProvider.get(),
        serverProvider.get(), headerProvider.get(), resolverProvider.get(),
        cacheProvider.get());
  }


}
