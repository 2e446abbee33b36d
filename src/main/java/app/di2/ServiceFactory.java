/*
 * Builds the AccountState through AppModule.provideVpnConnectionHandler from eight collaborators.
 * get resolves the providers in constructor order and passes the values to the static provide,
 * which forwards them unchanged and rejects a null result. Its inputs are those of ProfileFactory
 * without the DeviceInfoProvider and ApiConfigurationRepository, in a different order.
 */
package app.di2;

import javax.inject.Provider;

import domain.location.VpnSetupSource;
import vpn.api.VpnConnectionService;
import vpn.api.VpnStateService2;
import app.account.BestServerProvider;
import app.account.TokenRefresher;
import app.account.UserAccountProvider;
import app.connect.result.AccountState;
import app.repository.ConnectionInfoRepository;
import app.repository.ActiveUserSessionRepository;

/** Supplies the {@link AccountState} built by {@link AppModule}. */
public final class ServiceFactory implements Provider<AccountState> {
  private final AppModule module;
  /**
   * The names do not follow the types: repositoryProvider supplies the VpnConnectionService,
   * keyStoreProvider the VpnSetupSource, dispatcherProvider the ConnectionInfoRepository,
   * mapperProvider the VpnStateService2 and interceptorProvider the BestServerProvider.
   */
  private final Provider<VpnConnectionService> repositoryProvider;
  private final Provider<VpnSetupSource> keyStoreProvider;
  private final Provider<ConnectionInfoRepository> dispatcherProvider;
  private final Provider<VpnStateService2> mapperProvider;
  private final Provider<BestServerProvider> interceptorProvider;
  private final Provider<TokenRefresher> headerProvider;
  private final Provider<UserAccountProvider> resolverProvider;
  private final Provider<ActiveUserSessionRepository> cacheProvider;

  public ServiceFactory(
      AppModule module,
      Provider<VpnConnectionService> repositoryProvider,
      Provider<VpnSetupSource> keyStoreProvider,
      Provider<ConnectionInfoRepository> dispatcherProvider,
      Provider<VpnStateService2> mapperProvider,
      Provider<BestServerProvider> interceptorProvider,
      Provider<TokenRefresher> headerProvider,
      Provider<UserAccountProvider> resolverProvider,
      Provider<ActiveUserSessionRepository> cacheProvider) {
    this.module = module;
    this.repositoryProvider = repositoryProvider;
    this.keyStoreProvider = keyStoreProvider;
    this.dispatcherProvider = dispatcherProvider;
    this.mapperProvider = mapperProvider;
    this.interceptorProvider = interceptorProvider;
    this.headerProvider = headerProvider;
    this.resolverProvider = resolverProvider;
    this.cacheProvider = cacheProvider;
  }

  /**
   * Parameter names repeat the field names rather than the types, so mapper is the
   * VpnStateService2 and interceptor the BestServerProvider; with eight distinct types a
   * misordered call fails to compile.
   */
  public static AccountState provide(AppModule module,
      VpnConnectionService repository, VpnSetupSource keyStore,
      ConnectionInfoRepository dispatcher,
      VpnStateService2 mapper, BestServerProvider interceptor, TokenRefresher header,
      UserAccountProvider resolver, ActiveUserSessionRepository cache) {
    // The module's handler is passed through Preconditions.checkNotNullFromProvides before it is returned.
    return dagger.internal.Preconditions.checkNotNullFromProvides(module.provideVpnConnectionHandler(repository, keyStore,
        dispatcher,
        mapper, interceptor, header, resolver, cache));
  }

  @Override
  public AccountState get() {
    // This class caches nothing, so each get resolves all eight providers and returns whatever the
    // module produces for those arguments.
    return provide(module, repositoryProvider.get(), keyStoreProvider.get(),
        dispatcherProvider.get(),
        mapperProvider.get(), interceptorProvider.get(), headerProvider.get(),
        resolverProvider.get(), cacheProvider.get());
  }

}
