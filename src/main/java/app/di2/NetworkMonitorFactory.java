/*
 * Supplies the ConnectionStatusService from VpnGatewayModule.provideEmptyGateway, which takes no
 * inputs, so get() needs only the module.
 */
package app.di2;

import dagger.internal.Preconditions;
import vpn.api.ConnectionStatusService;

import javax.inject.Provider;

public final class NetworkMonitorFactory implements Provider<ConnectionStatusService> {
  private final VpnGatewayModule module;

  public NetworkMonitorFactory(VpnGatewayModule module) {
    this.module = module;
  }

  public static ConnectionStatusService provide(VpnGatewayModule module) {
    // A null result from the module becomes a NullPointerException.
    return Preconditions.checkNotNullFromProvides(module.provideEmptyGateway());
  }

  @Override
  public ConnectionStatusService get() {
    return provide(module);
  }
}
