/*
 * Supplies an AccessTokenService from VpnGatewayModule.provideSettingsGateway, which needs only
 * the SdkConfiguration. create and the constructor build the same kind of factory.
 */
package app.di2;

import app.config.SdkConfiguration;
import dagger.internal.Preconditions;
import vpn.api.AccessTokenService;

import javax.inject.Provider;

public final class ServerRepositoryFactory implements Provider<AccessTokenService> {
  private final VpnGatewayModule module;

  /**
   * Supplies the SdkConfiguration passed to provideSettingsGateway.
   */
  private final Provider<SdkConfiguration> loggerProvider;

  public ServerRepositoryFactory(VpnGatewayModule module,
      Provider<SdkConfiguration> loggerProvider) {
    this.module = module;
    this.loggerProvider = loggerProvider;
  }

  public static ServerRepositoryFactory create(VpnGatewayModule module,
      Provider<SdkConfiguration> loggerProvider) {
    return new ServerRepositoryFactory(module, loggerProvider);
  }

  public static AccessTokenService provide(VpnGatewayModule module,
      SdkConfiguration sdkConfiguration) {
    // A null result from the module becomes a NullPointerException.
    return Preconditions.checkNotNullFromProvides(module.provideSettingsGateway(sdkConfiguration));
  }

  @Override
  public AccessTokenService get() {
    // The configuration is fetched and the module is called on every get(); no instance is kept.
    return provide(module, loggerProvider.get());
  }
}
