package app.di2;

import app.account.UpdateResultSource;
import app.login.LoginWithRefreshTokenInteractor;
import app.repository.ActiveUserSessionRepository;
import vpn.api.AccountService;

/** Supplies the {@link LoginWithRefreshTokenInteractor} built by {@link AppModule#provideUserSessionUpdater}. */
public final class LoginWithRefreshTokenInteractorFactory {

  private LoginWithRefreshTokenInteractorFactory() {
  }

  public static LoginWithRefreshTokenInteractor provide(AppModule module,
      ActiveUserSessionRepository userSessionRepository,
      AccountService accountService,
      UpdateResultSource updateResultSource) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(
        module.provideUserSessionUpdater(userSessionRepository, accountService, updateResultSource));
  }
}
