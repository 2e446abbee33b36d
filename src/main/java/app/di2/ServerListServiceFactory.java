package app.di2;

import dagger.internal.Preconditions;
import app.vpn3.VpnManager2;
import vpn.api.DeviceInfoService;

import javax.inject.Provider;

/**
 * Supplies the DeviceInfoService from VpnGatewayModule.provideDeviceInfoGateway, built around a
 * VpnManager2. It caches nothing itself.
 */
public final class ServerListServiceFactory implements Provider<DeviceInfoService> {
  private final VpnGatewayModule module;

  private final Provider<VpnManager2> executorProvider;

  public ServerListServiceFactory(VpnGatewayModule module,
      Provider<VpnManager2> executorProvider) {
    this.module = module;
    this.executorProvider = executorProvider;
  }

  /**
   * The VpnManager2 goes to provideDeviceInfoGateway, and the result passes through
   * Factories.checkNotNull.
   */
  public static DeviceInfoService provide(VpnGatewayModule module, VpnManager2 vpnManager) {
    return Preconditions.checkNotNullFromProvides(module.provideDeviceInfoGateway(vpnManager));
  }

  @Override
  public DeviceInfoService get() {
    return provide(module, executorProvider.get());
  }
}
