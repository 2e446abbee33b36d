/*
 * Builds the UpdateResultSource through AppModule.provideUpdateExternalConfigurationInteractor
 * from four inputs: an ApiConfigService, the ApiConfigurationRepository, the
 * ActiveUserSessionRepository and a TokenRefresher. Each get() resolves all four providers and
 * calls the module once.
 */
package app.di2;

import app.account.TokenRefresher;
import app.account.UpdateResultSource;
import dagger.internal.Preconditions;
import app.repository.ActiveUserSessionRepository;
import app.repository.ApiConfigurationRepository;
import vpn.api.ApiConfigService;

import javax.inject.Provider;

public final class TunnelConfigFactory implements Provider<UpdateResultSource> {
  private final AppModule module;

  /**
   * Supplies the ApiConfigService, the first module argument.
   */
  private final Provider<ApiConfigService> tunnelProvider;

  /**
   * Supplies the ApiConfigurationRepository.
   */
  private final Provider<ApiConfigurationRepository> tunnelStoreProvider;

  /**
   * Supplies the ActiveUserSessionRepository.
   */
  private final Provider<ActiveUserSessionRepository> appConfigProvider;

  /**
   * Supplies the TokenRefresher, the last module argument.
   */
  private final Provider<TokenRefresher> clientConfigProvider;

  public TunnelConfigFactory(AppModule module, Provider<ApiConfigService> tunnelProvider,
      Provider<ApiConfigurationRepository> tunnelStoreProvider,
      Provider<ActiveUserSessionRepository> appConfigProvider,
      Provider<TokenRefresher> clientConfigProvider) {
    this.module = module;
    this.tunnelProvider = tunnelProvider;
    this.tunnelStoreProvider = tunnelStoreProvider;
    this.appConfigProvider = appConfigProvider;
    this.clientConfigProvider = clientConfigProvider;
  }

  public static UpdateResultSource provide(AppModule module, ApiConfigService tunnel,
      ApiConfigurationRepository tunnelStore, ActiveUserSessionRepository appConfig,
      TokenRefresher clientConfig) {
    // A null result from the module becomes a NullPointerException.
    return Preconditions.checkNotNullFromProvides(module.provideUpdateExternalConfigurationInteractor(tunnel, tunnelStore, appConfig, clientConfig));
  }

  @Override
  public UpdateResultSource get() {
    // The providers are queried in argument order on every call, and nothing is cached.
    return provide(module, tunnelProvider.get(), tunnelStoreProvider.get(), appConfigProvider.get(),
        clientConfigProvider.get());
  }
}
