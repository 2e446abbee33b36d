package app.di2;

import app.account.BestServerProvider;
import domain.location.ExitCityLocator;
import domain.location.LocationLocator;

/** Supplies the {@link ExitCityLocator} built by {@link AppModule#provideLocationBestServerInteractor}. */
public final class UserRepositoryFactory {

  private UserRepositoryFactory() {
  }

  public static ExitCityLocator provide(AppModule module,
      BestServerProvider bestServerProvider,
      LocationLocator locationLocator) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(
        module.provideLocationBestServerInteractor(bestServerProvider, locationLocator));
  }
}
