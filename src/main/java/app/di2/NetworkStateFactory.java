package app.di2;

import app.connect.result.NetworkState;
import app.repository.ConnectionInfoRepository;

/** Supplies the {@link NetworkState} built by {@link AppModule#provideConnectionInfoStore}. */
public final class NetworkStateFactory {

  private NetworkStateFactory() {
  }

  public static NetworkState provide(AppModule module,
      ConnectionInfoRepository connectionInfoRepository) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(
        module.provideConnectionInfoStore(connectionInfoRepository));
  }
}
