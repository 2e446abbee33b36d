package app.di2;

import app.connect.result.ServerState;
import domain.location.LocationLocator;

/** Supplies the {@link ServerState} built by {@link AppModule#provideLocationRequestToLocation}. */
public final class ServerStateFactory {

  private ServerStateFactory() {
  }

  public static ServerState provide(AppModule module,
      LocationLocator locationLocator) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(
        module.provideLocationRequestToLocation(locationLocator));
  }
}
