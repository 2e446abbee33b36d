/*
 * Assembles the IKEv2ConnectInteractor through AppModule.provideMultihopConnectionHandler from ten
 * collaborators. get resolves each provider in constructor order and passes the values to the
 * static provide, which forwards them in the same order and rejects a null result. It takes the
 * same inputs as ManagerFactory minus the DeviceInfoProvider, but ordered differently, with the
 * ApiConfigurationRepository and ConnectionStore right after the ExitCityLocator.
 */
package app.di2;

import javax.inject.Provider;

import domain.location.ExitCityLocator;
import domain.location.VpnSetupSource;
import app.account.TokenRefresher;
import app.account.UserAccountProvider;
import app.connect.result.IKEv2ConnectInteractor;
import vpn.api.VpnStateService2;
import vpn.api.VpnConnectionService;
import app.repository.ApiConfigurationRepository;
import app.repository.ConnectionStore;
import app.repository.ConnectionInfoRepository;
import app.repository.ActiveUserSessionRepository;

/** Supplies the {@link IKEv2ConnectInteractor} built by {@link AppModule}. */
public final class ServiceBindingFactory implements Provider<IKEv2ConnectInteractor> {


  private final AppModule module;
  /**
   * The names do not follow the types: authProvider supplies the ExitCityLocator, tokenProvider
   * the ApiConfigurationRepository, serverProvider the ConnectionStore and networkProvider the
   * VpnStateService2.
   */
  private final Provider<ExitCityLocator> authProvider;
  private final Provider<ApiConfigurationRepository> tokenProvider;
  private final Provider<ConnectionStore> serverProvider;
  private final Provider<VpnStateService2> networkProvider;
  private final Provider<VpnConnectionService> settingsProvider;
  /**
   * keyProvider supplies the VpnSetupSource, storeProvider the ConnectionInfoRepository,
   * headerProvider the TokenRefresher, resolverProvider the UserAccountProvider and cacheProvider
   * the ActiveUserSessionRepository.
   */
  private final Provider<VpnSetupSource> keyProvider;
  private final Provider<ConnectionInfoRepository> storeProvider;
  private final Provider<TokenRefresher> headerProvider;
  private final Provider<UserAccountProvider> resolverProvider;
  private final Provider<ActiveUserSessionRepository> cacheProvider;

  public ServiceBindingFactory(
      AppModule module,
      Provider<ExitCityLocator> authProvider,
      Provider<ApiConfigurationRepository> tokenProvider,
      Provider<ConnectionStore> serverProvider,
      Provider<VpnStateService2> networkProvider,
      Provider<VpnConnectionService> settingsProvider,
      Provider<VpnSetupSource> keyProvider,
      Provider<ConnectionInfoRepository> storeProvider,
      Provider<TokenRefresher> headerProvider,
      Provider<UserAccountProvider> resolverProvider,
      Provider<ActiveUserSessionRepository> cacheProvider) {
    this.module = module;
    this.authProvider = authProvider;
    this.tokenProvider = tokenProvider;
    this.serverProvider = serverProvider;
    this.networkProvider = networkProvider;
    this.settingsProvider = settingsProvider;
    this.keyProvider = keyProvider;
    this.storeProvider = storeProvider;
    this.headerProvider = headerProvider;
    this.resolverProvider = resolverProvider;
    this.cacheProvider = cacheProvider;
  }

  /**
   * The argument named multihopHandler is the ExitCityLocator; every parameter has its own type,
   * so a misordered call fails to compile.
   */
  public static IKEv2ConnectInteractor provide(AppModule module,
      ExitCityLocator multihopHandler, ApiConfigurationRepository authorizationInterceptor,
      ConnectionStore serversRepository,
      VpnStateService2 vpnConnectivityGateway,
      VpnConnectionService settingsRepository,
      VpnSetupSource userCredentialsRepository,
      ConnectionInfoRepository connectionInfoRepository,
      TokenRefresher accountRefreshHandler,
      UserAccountProvider currentAccountHolder,
      ActiveUserSessionRepository activeUserSessionRepository) {
    // The handler the module returns goes through Preconditions.checkNotNullFromProvides before it is returned.
    return dagger.internal.Preconditions.checkNotNullFromProvides(module.provideMultihopConnectionHandler(
        multihopHandler, authorizationInterceptor, serversRepository, vpnConnectivityGateway,
        settingsRepository, userCredentialsRepository, connectionInfoRepository,
        accountRefreshHandler, currentAccountHolder, activeUserSessionRepository));
  }

  @Override
  public IKEv2ConnectInteractor get() {
    // All ten providers are resolved before the module method runs, so a failure in any of them
    // stops the interactor from being built.
    return provide(module, authProvider.get(), tokenProvider.get(), serverProvider.get(),
        networkProvider.get(),
        settingsProvider.get(), keyProvider.get(), storeProvider.get(), headerProvider.get(),
        resolverProvider.get(), cacheProvider.get());
  }

}
