package app.di2;

import app.interactor.server.ServersLocationRefresher;
import app.repository.ConnectionStore;

/** Supplies the {@link ServersLocationRefresher} built by {@link AppModule#provideServerLocationsSorter}. */
public final class ServersLocationRefresherFactory {

  private ServersLocationRefresherFactory() {
  }

  public static ServersLocationRefresher provide(AppModule module,
      ConnectionStore serversRepository) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(
        module.provideServerLocationsSorter(serversRepository));
  }
}
