/*
 * Builds the ServerListService through VpnGatewayModule.provideCompatibilityGateway, which takes a
 * CompabilitySdkEndpoint, the SdkConfiguration, an SdkEndpoint and a Moshi mapper. get() reads the
 * four providers and forwards to the static provide. That static method also serves callers who
 * hold the values directly.
 */
package app.di2;

import com.velvivia.vpnsdk.compatibility.gateway.CompabilitySdkEndpoint;
import com.velvivia.vpnsdk.data.gateway.retrofit.SdkEndpoint;

import app.config.SdkConfiguration;
import dagger.internal.Preconditions;
import com.squareup.moshi.Moshi;
import vpn.api.ServerListService;

import javax.inject.Provider;

public final class CompatibilityServiceFactory implements Provider<ServerListService> {
  private final VpnGatewayModule module;

  /**
   * Supplies the CompabilitySdkEndpoint, the first module argument.
   */
  private final Provider<CompabilitySdkEndpoint> compatibilityEndpointProvider;

  /**
   * Supplies the SdkConfiguration.
   */
  private final Provider<SdkConfiguration> loggerProvider;

  /**
   * Supplies the SdkEndpoint, which comes third here rather than first.
   */
  private final Provider<SdkEndpoint> sdkEndpointProvider;

  /**
   * Supplies the Moshi mapper.
   */
  private final Provider<Moshi> clientProvider;

  public CompatibilityServiceFactory(VpnGatewayModule module,
      Provider<CompabilitySdkEndpoint> compatibilityEndpointProvider,
      Provider<SdkConfiguration> loggerProvider, Provider<SdkEndpoint> sdkEndpointProvider,
      Provider<Moshi> clientProvider) {
    this.module = module;
    this.compatibilityEndpointProvider = compatibilityEndpointProvider;
    this.loggerProvider = loggerProvider;
    this.sdkEndpointProvider = sdkEndpointProvider;
    this.clientProvider = clientProvider;
  }

  public static ServerListService provide(VpnGatewayModule module,
      CompabilitySdkEndpoint compatibilityEndpoint, SdkConfiguration sdkConfiguration,
      SdkEndpoint sdkEndpoint, Moshi jsonMapper) {
    // Arguments follow the module signature in this order: compatibility endpoint, configuration,
    // SDK endpoint, mapper. A null result throws NullPointerException.
    return Preconditions.checkNotNullFromProvides(module.provideCompatibilityGateway(
            compatibilityEndpoint, sdkConfiguration, sdkEndpoint, jsonMapper));
  }

  @Override
  public ServerListService get() {
    // Each call resolves all four providers and calls the module again; nothing is cached.
    return provide(module, compatibilityEndpointProvider.get(), loggerProvider.get(),
        sdkEndpointProvider.get(), clientProvider.get());
  }
}
