package app.di2;

import app.account.LoginDomainInteractor;
import app.interactor.user.ImportUserSessionInteractor;
import app.repository.ActiveUserSessionRepository;
import app.repository.ApiConfigurationRepository;
import app.repository.ConnectionStore;
import app.repository.CredentialsRepository;
import vpn.api.ServerListService;

/** Supplies the {@link ImportUserSessionInteractor} built by {@link AppModule#provideLegacyCredentialsMigrator}. */
public final class ImportUserSessionInteractorFactory {

  private ImportUserSessionInteractorFactory() {
  }

  public static ImportUserSessionInteractor provide(AppModule module,
      CredentialsRepository legacyCredentialsRepository,
      ActiveUserSessionRepository userSessionRepository,
      ServerListService serversGateway,
      ConnectionStore locationsRepository,
      LoginDomainInteractor loginDomainInteractor,
      CredentialsRepository userCredentialsRepository,
      ApiConfigurationRepository apiConfigurationRepository) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(
        module.provideLegacyCredentialsMigrator(legacyCredentialsRepository, userSessionRepository, serversGateway, locationsRepository, loginDomainInteractor, userCredentialsRepository, apiConfigurationRepository));
  }
}
