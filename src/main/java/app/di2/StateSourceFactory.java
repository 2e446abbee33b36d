package app.di2;

import app.connect.result.StateSource;
import vpn.api.DeviceInfoService;

/** Supplies the {@link StateSource} built by {@link AppModule#provideListenResetHandler}. */
public final class StateSourceFactory {

  private StateSourceFactory() {
  }

  public static StateSource provide(AppModule module,
      DeviceInfoService listenResetGateway) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(
        module.provideListenResetHandler(listenResetGateway));
  }
}
