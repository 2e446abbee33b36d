package app.di2;

import app.account.UpdateResultSource;
import app.connect.result.RegionState;
import app.repository.ApiConfigurationRepository;

/** Supplies the {@link RegionState} built by {@link AppModule#provideApiConfigurationUpdater}. */
public final class RegionStateFactory {

  private RegionStateFactory() {
  }

  public static RegionState provide(AppModule module,
      ApiConfigurationRepository apiConfigurationRepository,
      UpdateResultSource updateResultSource) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(
        module.provideApiConfigurationUpdater(apiConfigurationRepository, updateResultSource));
  }
}
