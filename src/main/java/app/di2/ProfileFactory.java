/*
 * Assembles the ConnectionInteractor through AppModule.provideConnectWithWireGuardInteractor. get
 * resolves ten providers in constructor order and passes the values to the static provide, which
 * forwards them unchanged and rejects a null result. Its inputs match those of ManagerFactory
 * except that a BestServerProvider takes the place of the ExitCityLocator and the ConnectionStore.
 */
package app.di2;

import javax.inject.Provider;

import domain.location.VpnSetupSource;
import app.account.BestServerProvider;
import app.account.DeviceInfoProvider;
import app.account.TokenRefresher;
import app.account.UserAccountProvider;
import app.connect.result.ConnectionInteractor;
import vpn.api.VpnConnectionService;
import vpn.api.VpnStateService2;
import app.repository.ConnectionInfoRepository;
import app.repository.ApiConfigurationRepository;
import app.repository.ActiveUserSessionRepository;

/** Supplies the {@link ConnectionInteractor} built by {@link AppModule}. */
public final class ProfileFactory implements Provider<ConnectionInteractor> {


  private final AppModule module;
  private final Provider<VpnConnectionService> settingsProvider;
  /**
   * adapterProvider supplies the DeviceInfoProvider, the second argument of provide.
   */
  private final Provider<DeviceInfoProvider> adapterProvider;
  private final Provider<VpnStateService2> storageProvider;
  private final Provider<ConnectionInfoRepository> keyProvider;
  private final Provider<VpnSetupSource> repositoryProvider;
  /**
   * interceptorProvider supplies the ApiConfigurationRepository, mapperProvider the
   * BestServerProvider, headerProvider the TokenRefresher, resolverProvider the
   * UserAccountProvider and cacheProvider the ActiveUserSessionRepository.
   */
  private final Provider<ApiConfigurationRepository> interceptorProvider;
  private final Provider<BestServerProvider> mapperProvider;
  private final Provider<TokenRefresher> headerProvider;
  private final Provider<UserAccountProvider> resolverProvider;
  private final Provider<ActiveUserSessionRepository> cacheProvider;

  /**
   * The constructor only stores the providers; none is resolved until get, so creating the factory
   * builds no collaborator.
   */
  public ProfileFactory(
      AppModule module,
      Provider<VpnConnectionService> settingsProvider,
      Provider<DeviceInfoProvider> adapterProvider,
      Provider<VpnStateService2> storageProvider,
      Provider<ConnectionInfoRepository> keyProvider,
      Provider<VpnSetupSource> repositoryProvider,
      Provider<ApiConfigurationRepository> interceptorProvider,
      Provider<BestServerProvider> mapperProvider,
      Provider<TokenRefresher> headerProvider,
      Provider<UserAccountProvider> resolverProvider,
      Provider<ActiveUserSessionRepository> cacheProvider) {
    this.module = module;
    this.settingsProvider = settingsProvider;
    this.adapterProvider = adapterProvider;
    this.storageProvider = storageProvider;
    this.keyProvider = keyProvider;
    this.repositoryProvider = repositoryProvider;
    this.interceptorProvider = interceptorProvider;
    this.mapperProvider = mapperProvider;
    this.headerProvider = headerProvider;
    this.resolverProvider = resolverProvider;
    this.cacheProvider = cacheProvider;
  }

  /**
   * Ten collaborators are forwarded to provideConnectWithWireGuardInteractor. The field names do not follow the
   * types: storageProvider supplies the VpnStateService2, keyProvider the
   * ConnectionInfoRepository, and repositoryProvider the VpnSetupSource.
   */
  public static ConnectionInteractor provide(AppModule module,
      VpnConnectionService settingsRepository, DeviceInfoProvider deviceInfoProvider,
      VpnStateService2 serviceCallbacks,
      ConnectionInfoRepository connectionInfoRepository,
      VpnSetupSource userCredentialsRepository,
      ApiConfigurationRepository authorizationInterceptor,
      BestServerProvider currentServerHolder, TokenRefresher accountRefreshHandler,
      UserAccountProvider currentAccountHolder,
      ActiveUserSessionRepository activeUserSessionRepository) {
    // The handler the module returns is passed through Preconditions.checkNotNullFromProvides before it is returned.
    return dagger.internal.Preconditions.checkNotNullFromProvides(module.provideConnectWithWireGuardInteractor(
        settingsRepository, deviceInfoProvider, serviceCallbacks,
        connectionInfoRepository, userCredentialsRepository,
        authorizationInterceptor, currentServerHolder, accountRefreshHandler,
        currentAccountHolder, activeUserSessionRepository));
  }

  @Override
  public ConnectionInteractor get() {
    // Every parameter of provide has a distinct type, so passing these resolved values in the
    // wrong order is caught at compile time rather than at run time.
    return provide(module, settingsProvider.get(), adapterProvider.get(), storageProvider.get(),
        keyProvider.get(), repositoryProvider.get(), interceptorProvider.get(), mapperProvider.get(),
        headerProvider.get(), resolverProvider.get(), cacheProvider.get());
  }

}
