package app.di2;

import app.account.TokenRefresher;
import app.interactor.user.AccountMetadataWriter;
import app.repository.ActiveUserSessionRepository;
import vpn.api.AccountService;

/** Supplies the {@link AccountMetadataWriter} built by {@link AppModule#provideRefreshTokenSessionHandler}. */
public final class AccountMetadataWriterFactory {

  private AccountMetadataWriterFactory() {
  }

  public static AccountMetadataWriter provide(AppModule module,
      AccountService accountService,
      ActiveUserSessionRepository userSessionRepository,
      TokenRefresher tokenRefresher) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(
        module.provideRefreshTokenSessionHandler(accountService, userSessionRepository, tokenRefresher));
  }
}
