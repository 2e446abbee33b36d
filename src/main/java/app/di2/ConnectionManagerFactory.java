/*
 * Builds the VpnSetupSource with AppModule.provideSetupVpnInteractor from four inputs: the active
 * user session repository, the credentials repository, an AccessTokenService and a
 * DnsListProvider. Each get() resolves all four providers and calls the module once.
 */
package app.di2;

import app.account.DnsListProvider;
import dagger.internal.Preconditions;
import app.repository.ActiveUserSessionRepository;
import app.repository.CredentialsRepository;
import domain.location.VpnSetupSource;
import vpn.api.AccessTokenService;

import javax.inject.Provider;

public final class ConnectionManagerFactory implements Provider<VpnSetupSource> {
  private final AppModule module;

  /**
   * Supplies the ActiveUserSessionRepository.
   */
  private final Provider<ActiveUserSessionRepository> appConfigProvider;

  /**
   * Supplies the CredentialsRepository.
   */
  private final Provider<CredentialsRepository> tunnelProvider;

  /**
   * Supplies the AccessTokenService.
   */
  private final Provider<AccessTokenService> routeProvider;

  /**
   * Supplies the DnsListProvider, the last module argument.
   */
  private final Provider<DnsListProvider> clientConfigProvider;

  public ConnectionManagerFactory(AppModule module,
      Provider<ActiveUserSessionRepository> appConfigProvider,
      Provider<CredentialsRepository> tunnelProvider, Provider<AccessTokenService> routeProvider,
      Provider<DnsListProvider> clientConfigProvider) {
    this.module = module;
    this.appConfigProvider = appConfigProvider;
    this.tunnelProvider = tunnelProvider;
    this.routeProvider = routeProvider;
    this.clientConfigProvider = clientConfigProvider;
  }

  public static VpnSetupSource provide(AppModule module, ActiveUserSessionRepository appConfig,
      CredentialsRepository tunnel, AccessTokenService route, DnsListProvider clientConfig) {
    // A null result from provideSetupVpnInteractor becomes a NullPointerException.
    return Preconditions.checkNotNullFromProvides(module.provideSetupVpnInteractor(appConfig, tunnel, route, clientConfig));
  }

  @Override
  public VpnSetupSource get() {
    // The providers are queried in argument order every time, and no instance is kept.
    return provide(module, appConfigProvider.get(), tunnelProvider.get(), routeProvider.get(),
        clientConfigProvider.get());
  }
}
