package app.di2;

import javax.inject.Provider;

import app.interactor.server.ServersLocationUpdater;
import app.repository.ConnectionStore;

/** Supplies the {@link ServersLocationUpdater} built by {@link AppModule}. */
public final class StoreFactory implements Provider<ServersLocationUpdater> {
  private final AppModule module;
  private final Provider<ConnectionStore> storeProvider;

  public StoreFactory(AppModule module,
      Provider<ConnectionStore> storeProvider) {
    this.module = module;
    this.storeProvider = storeProvider;
  }

  /**
   * The module builds the updater from the servers repository, and Preconditions.checkNotNullFromProvides wraps the result
   * before it is returned.
   */
  public static ServersLocationUpdater provide(AppModule module,
      ConnectionStore serversRepository) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(
        module.provideServerLocationsFetcher(serversRepository));
  }

  @Override
  public ServersLocationUpdater get() {
    // A repository is requested from storeProvider on every call.
    return provide(module, storeProvider.get());
  }

}
