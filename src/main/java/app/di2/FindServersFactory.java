package app.di2;

import app.interactor.server.FindServers;
import app.repository.ConnectionStore;

/** Supplies the {@link FindServers} built by {@link AppModule#provideServerLocationsFilter}. */
public final class FindServersFactory {

  private FindServersFactory() {
  }

  public static FindServers provide(AppModule module,
      ConnectionStore serversRepository) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(
        module.provideServerLocationsFilter(serversRepository));
  }
}
