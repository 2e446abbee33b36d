package app.di2;

import app.login.LogoutInteractorContract;
import app.repository.ActiveUserSessionRepository;
import app.repository.ApiConfigurationRepository;
import app.repository.CredentialsRepository;
import app.repository.DeviceUniqueIdRepository;
import vpn.api.AccountService;

/** Supplies the {@link LogoutInteractorContract} built by {@link AppModule#provideAccountDataSource}. */
public final class LogoutInteractorFactory {

  private LogoutInteractorFactory() {
  }

  public static LogoutInteractorContract provide(AppModule module,
      CredentialsRepository credentialsRepository,
      ActiveUserSessionRepository userSessionRepository,
      DeviceUniqueIdRepository deviceUniqueIdRepository,
      AccountService accountService,
      ApiConfigurationRepository apiConfigurationRepository) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(
        module.provideAccountDataSource(credentialsRepository, userSessionRepository, deviceUniqueIdRepository, accountService, apiConfigurationRepository));
  }
}
