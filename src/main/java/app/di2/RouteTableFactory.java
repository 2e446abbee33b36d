/*
 * Builds the UserAccountProvider with AppModule.provideUpdateAccountInteractor from an
 * AccountService, the ActiveUserSessionRepository and a TokenRefresher. Each of these comes from
 * its own provider when get() runs.
 */
package app.di2;

import app.account.TokenRefresher;
import app.account.UserAccountProvider;
import dagger.internal.Preconditions;
import app.repository.ActiveUserSessionRepository;
import vpn.api.AccountService;

import javax.inject.Provider;

public final class RouteTableFactory implements Provider<UserAccountProvider> {
  private final AppModule module;

  /**
   * Supplies the AccountService; AccountServiceFactory in this package is one Provider of that
   * type.
   */
  private final Provider<AccountService> endpointProvider;

  /**
   * Supplies the ActiveUserSessionRepository.
   */
  private final Provider<ActiveUserSessionRepository> appConfigProvider;

  /**
   * Supplies the TokenRefresher.
   */
  private final Provider<TokenRefresher> clientConfigProvider;

  public RouteTableFactory(AppModule module, Provider<AccountService> endpointProvider,
      Provider<ActiveUserSessionRepository> appConfigProvider,
      Provider<TokenRefresher> clientConfigProvider) {
    this.module = module;
    this.endpointProvider = endpointProvider;
    this.appConfigProvider = appConfigProvider;
    this.clientConfigProvider = clientConfigProvider;
  }

  public static UserAccountProvider provide(AppModule module, AccountService endpoint,
      ActiveUserSessionRepository appConfig, TokenRefresher clientConfig) {
    // A null result from the module becomes a NullPointerException.
    return Preconditions.checkNotNullFromProvides(module.provideUpdateAccountInteractor(endpoint, appConfig, clientConfig));
  }

  @Override
  public UserAccountProvider get() {
    // The three providers are queried in argument order on every call.
    return provide(module, endpointProvider.get(), appConfigProvider.get(),
        clientConfigProvider.get());
  }
}
