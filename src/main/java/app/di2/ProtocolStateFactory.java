package app.di2;

import app.connect.result.ProtocolState;
import app.repository.SessionRepository;

/** Supplies the {@link ProtocolState} built by {@link AppModule#provideOpenVpnPortsHandler}. */
public final class ProtocolStateFactory {

  private ProtocolStateFactory() {
  }

  public static ProtocolState provide(AppModule module,
      SessionRepository sessionRepository) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(
        module.provideOpenVpnPortsHandler(sessionRepository));
  }
}
