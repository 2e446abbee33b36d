/*
 * Builds a ClearAccountMetadataInteractor on demand: get resolves three providers for the
 * AccountService, the ActiveUserSessionRepository and the TokenRefresher, then hands them with the
 * stored AppModule to the static provide, which calls provideAccountRefreshHandler and rejects a
 * null result.
 */
package app.di2;

import javax.inject.Provider;

import vpn.api.AccountService;
import app.account.TokenRefresher;
import app.repository.ActiveUserSessionRepository;
import app.interactor.user.ClearAccountMetadataInteractor;

/** Supplies the {@link ClearAccountMetadataInteractor} built by {@link AppModule}. */
public final class ConnectionFactory implements Provider<ClearAccountMetadataInteractor> {


  /**
   * The module instance whose provideAccountRefreshHandler does the construction; this class only
   * gathers its arguments.
   */
  private final AppModule module;
  private final Provider<AccountService> adapterProvider;
  private final Provider<ActiveUserSessionRepository> storageProvider;
  private final Provider<TokenRefresher> clientProvider;

  public ConnectionFactory(
      AppModule module,
      Provider<AccountService> adapterProvider,
      Provider<ActiveUserSessionRepository> storageProvider,
      Provider<TokenRefresher> clientProvider) {
    this.module = module;
    this.adapterProvider = adapterProvider;
    this.storageProvider = storageProvider;
    this.clientProvider = clientProvider;
  }

  /**
   * Callers that already hold the three collaborators can call this directly; a null from the
   * module makes Preconditions.checkNotNullFromProvides throw NullPointerException instead of
   * returning it.
   */
  public static ClearAccountMetadataInteractor provide(AppModule module,
      AccountService gateway, ActiveUserSessionRepository storage,
      TokenRefresher client) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(module
        .provideAccountRefreshHandler(gateway, storage, client));
  }

  @Override
  public ClearAccountMetadataInteractor get() {
    return provide(module, adapterProvider.get(), storageProvider.get(), clientProvider.get());
  }

}
