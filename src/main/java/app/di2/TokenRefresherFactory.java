package app.di2;

import app.account.LoginDomainInteractor;
import app.account.TokenRefresher;
import app.repository.ActiveUserSessionRepository;
import app.repository.ApiConfigurationRepository;
import app.repository.CredentialsRepository;
import vpn.api.AccountService;

/** Supplies the {@link TokenRefresher} built by {@link AppModule#provideRefreshTokenInteractor}. */
public final class TokenRefresherFactory {

  private TokenRefresherFactory() {
  }

  public static TokenRefresher provide(AppModule module,
      LoginDomainInteractor loginDomainInteractor,
      ActiveUserSessionRepository userSessionRepository,
      CredentialsRepository credentialsRepository,
      AccountService accountService,
      ApiConfigurationRepository apiConfigurationRepository) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(
        module.provideRefreshTokenInteractor(loginDomainInteractor, userSessionRepository, credentialsRepository, accountService, apiConfigurationRepository));
  }
}
