package app.di2;

import app.repository.ConnectionStore;
import domain.location.LocationLocator;

/** Supplies the {@link LocationLocator} built by {@link AppModule#provideLocationRequestInteractor}. */
public final class ExitCityLocatorFactory {

  private ExitCityLocatorFactory() {
  }

  public static LocationLocator provide(AppModule module,
      ConnectionStore serversRepository) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(
        module.provideLocationRequestInteractor(serversRepository));
  }
}
