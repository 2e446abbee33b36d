/*
 * Builds UpdateServers through AppModule.provideServerListProvider from five inputs: the session
 * repository, a ServerListService, a ConnectionStore, a TokenRefresher and the
 * ApiConfigurationRepository. get() resolves the five providers in that order and routes them
 * through the static provide, which rejects a null result.
 */
package app.di2;

import app.account.TokenRefresher;
import dagger.internal.Preconditions;
import app.interactor.server.UpdateServers;
import app.repository.ActiveUserSessionRepository;
import app.repository.ApiConfigurationRepository;
import app.repository.ConnectionStore;
import vpn.api.ServerListService;

import javax.inject.Provider;

public final class TunnelServiceFactory implements Provider<UpdateServers> {
  private final AppModule module;

  /**
   * Supplies the ActiveUserSessionRepository, the first module argument.
   */
  private final Provider<ActiveUserSessionRepository> appConfigProvider;

  /**
   * Supplies the ServerListService; CompatibilityServiceFactory in this package is one Provider of
   * that type.
   */
  private final Provider<ServerListService> serviceProvider;

  /**
   * Supplies the ConnectionStore.
   */
  private final Provider<ConnectionStore> storeProvider;

  /**
   * Supplies the TokenRefresher.
   */
  private final Provider<TokenRefresher> clientConfigProvider;

  /**
   * Supplies the ApiConfigurationRepository, the last module argument.
   */
  private final Provider<ApiConfigurationRepository> tunnelProvider;

  public TunnelServiceFactory(AppModule module,
      Provider<ActiveUserSessionRepository> appConfigProvider,
      Provider<ServerListService> serviceProvider, Provider<ConnectionStore> storeProvider,
      Provider<TokenRefresher> clientConfigProvider,
      Provider<ApiConfigurationRepository> tunnelProvider) {
    this.module = module;
    this.appConfigProvider = appConfigProvider;
    this.serviceProvider = serviceProvider;
    this.storeProvider = storeProvider;
    this.clientConfigProvider = clientConfigProvider;
    this.tunnelProvider = tunnelProvider;
  }

  public static UpdateServers provide(AppModule module, ActiveUserSessionRepository appConfig,
      ServerListService service, ConnectionStore store, TokenRefresher clientConfig,
      ApiConfigurationRepository tunnel) {
    // Arguments reach the module in parameter order. A null result throws NullPointerException.
    return Preconditions.checkNotNullFromProvides(module.provideServerListProvider(
            appConfig, service, store, clientConfig, tunnel));
  }

  @Override
  public UpdateServers get() {
    // All five providers are asked again on every call; the factory keeps no instance.
    return provide(module, appConfigProvider.get(), serviceProvider.get(), storeProvider.get(),
        clientConfigProvider.get(), tunnelProvider.get());
  }
}
