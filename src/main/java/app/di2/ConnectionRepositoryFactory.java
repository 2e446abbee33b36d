package app.di2;

import app.account.DeviceInfoProvider;
import app.repository.DeviceUniqueIdRepository;
import vpn.api.ConnectionStatusService;

/** Supplies the {@link DeviceInfoProvider} built by {@link AppModule#provideDeviceUniqueIdInteractor}. */
public final class ConnectionRepositoryFactory {

  private ConnectionRepositoryFactory() {
  }

  public static DeviceInfoProvider provide(AppModule module,
      DeviceUniqueIdRepository deviceUniqueIdRepository,
      ConnectionStatusService connectionStatusGateway) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(
        module.provideDeviceUniqueIdInteractor(deviceUniqueIdRepository, connectionStatusGateway));
  }
}
