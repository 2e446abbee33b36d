package app.di2;

import app.account.DeviceInfoProvider;
import app.account.LoginDomainInteractor;
import app.repository.ActiveUserSessionRepository;
import app.repository.CredentialsRepository;
import vpn.api.AccountService;

/** Supplies the {@link LoginDomainInteractor} built by {@link AppModule#provideLoginInteractor}. */
public final class AuthRepositoryFactory {

  private AuthRepositoryFactory() {
  }

  public static LoginDomainInteractor provide(AppModule module,
      CredentialsRepository credentialsRepository,
      ActiveUserSessionRepository userSessionRepository,
      AccountService accountService,
      DeviceInfoProvider deviceInfoProvider) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(
        module.provideLoginInteractor(credentialsRepository, userSessionRepository, accountService, deviceInfoProvider));
  }
}
