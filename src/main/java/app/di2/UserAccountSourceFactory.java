package app.di2;

import app.interactor.user.UserAccountSource;
import app.repository.ActiveUserSessionRepository;

/** Supplies the {@link UserAccountSource} built by {@link AppModule#provideUserSessionHandler}. */
public final class UserAccountSourceFactory {

  private UserAccountSourceFactory() {
  }

  public static UserAccountSource provide(AppModule module,
      ActiveUserSessionRepository userSessionRepository) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(
        module.provideUserSessionHandler(userSessionRepository));
  }
}
