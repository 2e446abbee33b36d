package app.di2;

import app.interactor.user.GetUserSessionInteractor;
import app.repository.ActiveUserSessionRepository;

/** Supplies the {@link GetUserSessionInteractor} built by {@link AppModule#provideUserSessionClearer}. */
public final class GetUserSessionInteractorFactory {

  private GetUserSessionInteractorFactory() {
  }

  public static GetUserSessionInteractor provide(AppModule module,
      ActiveUserSessionRepository userSessionRepository) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(
        module.provideUserSessionClearer(userSessionRepository));
  }
}
