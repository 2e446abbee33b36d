package app.di2;

import app.account.TokenRefresher;
import app.interactor.user.GetAccountMetadataInteractor;
import app.repository.ActiveUserSessionRepository;
import vpn.api.AccountService;

/** Supplies the {@link GetAccountMetadataInteractor} built by {@link AppModule#provideAccountSessionHandler}. */
public final class GetAccountMetadataInteractorFactory {

  private GetAccountMetadataInteractorFactory() {
  }

  public static GetAccountMetadataInteractor provide(AppModule module,
      AccountService accountService,
      ActiveUserSessionRepository userSessionRepository,
      TokenRefresher tokenRefresher) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(
        module.provideAccountSessionHandler(accountService, userSessionRepository, tokenRefresher));
  }
}
