/*
 * Supplies an ApiConfigService built by VpnGatewayModule.provideSessionGateway from an
 * SdkEndpoint, the SdkConfiguration and a Moshi mapper. Each of these is pulled from its own
 * provider when get() runs.
 */
package app.di2;

import com.velvivia.vpnsdk.data.gateway.retrofit.SdkEndpoint;

import app.config.SdkConfiguration;
import dagger.internal.Preconditions;
import com.squareup.moshi.Moshi;
import vpn.api.ApiConfigService;

import javax.inject.Provider;

public final class AuthServiceFactory implements Provider<ApiConfigService> {
  private final VpnGatewayModule module;

  private final Provider<SdkEndpoint> sdkEndpointProvider;

  /**
   * Supplies the SdkConfiguration, which is passed as the second module argument.
   */
  private final Provider<SdkConfiguration> loggerProvider;

  /**
   * Supplies the Moshi mapper, which is passed last.
   */
  private final Provider<Moshi> clientProvider;

  public AuthServiceFactory(VpnGatewayModule module, Provider<SdkEndpoint> sdkEndpointProvider,
      Provider<SdkConfiguration> loggerProvider, Provider<Moshi> clientProvider) {
    this.module = module;
    this.sdkEndpointProvider = sdkEndpointProvider;
    this.loggerProvider = loggerProvider;
    this.clientProvider = clientProvider;
  }

  public static ApiConfigService provide(VpnGatewayModule module, SdkEndpoint endpoint,
      SdkConfiguration sdkConfiguration, Moshi jsonMapper) {
    // A null result from provideSessionGateway becomes a NullPointerException.
    return Preconditions.checkNotNullFromProvides(module.provideSessionGateway(endpoint, sdkConfiguration, jsonMapper));
  }

  @Override
  public ApiConfigService get() {
    // The providers are queried in argument order on every call, and no built instance is kept.
    return provide(module, sdkEndpointProvider.get(), loggerProvider.get(), clientProvider.get());
  }
}
