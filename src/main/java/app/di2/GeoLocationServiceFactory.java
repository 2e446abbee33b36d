/*
 * Builds an AuthTokenService through VpnGatewayModule.provideGeoLocationGateway from five inputs:
 * an SdkEndpoint, a GeoLocationCompatibilityEndpoint, the SdkConfiguration, an OkHttpClient and a
 * Moshi mapper. get() pulls each input from its provider in that order and passes them to the
 * static provide, which rejects a null result.
 */
package app.di2;

import com.velvivia.vpnsdk.compatibility.gateway.retrofit.GeoLocationCompatibilityEndpoint;
import com.velvivia.vpnsdk.data.gateway.retrofit.SdkEndpoint;

import app.config.SdkConfiguration;
import dagger.internal.Preconditions;
import okhttp3.OkHttpClient;
import com.squareup.moshi.Moshi;
import vpn.api.AuthTokenService;

import javax.inject.Provider;

public final class GeoLocationServiceFactory implements Provider<AuthTokenService> {
  private final VpnGatewayModule module;

  private final Provider<SdkEndpoint> sdkEndpointProvider;

  /**
   * Supplies the GeoLocationCompatibilityEndpoint, the second module argument.
   */
  private final Provider<GeoLocationCompatibilityEndpoint> geoEndpointProvider;

  /**
   * Supplies the SdkConfiguration.
   */
  private final Provider<SdkConfiguration> loggerProvider;

  /**
   * Supplies the OkHttpClient that the module receives as its HTTP client.
   */
  private final Provider<OkHttpClient> clockProvider;

  /**
   * Supplies the Moshi mapper.
   */
  private final Provider<Moshi> clientProvider;

  public GeoLocationServiceFactory(VpnGatewayModule module,
      Provider<SdkEndpoint> sdkEndpointProvider,
      Provider<GeoLocationCompatibilityEndpoint> geoEndpointProvider,
      Provider<SdkConfiguration> loggerProvider, Provider<OkHttpClient> clockProvider,
      Provider<Moshi> clientProvider) {
    this.module = module;
    this.sdkEndpointProvider = sdkEndpointProvider;
    this.geoEndpointProvider = geoEndpointProvider;
    this.loggerProvider = loggerProvider;
    this.clockProvider = clockProvider;
    this.clientProvider = clientProvider;
  }

  public static AuthTokenService provide(VpnGatewayModule module, SdkEndpoint endpoint,
      GeoLocationCompatibilityEndpoint geoEndpoint, SdkConfiguration sdkConfiguration,
      OkHttpClient httpClient, Moshi jsonMapper) {
    // A null result from provideGeoLocationGateway becomes a NullPointerException.
    return Preconditions.checkNotNullFromProvides(module.provideGeoLocationGateway(
            endpoint, geoEndpoint, sdkConfiguration, httpClient, jsonMapper));
  }

  @Override
  public AuthTokenService get() {
    // All five providers are asked again on every call, and the factory caches nothing.
    return provide(module, sdkEndpointProvider.get(), geoEndpointProvider.get(),
        loggerProvider.get(), clockProvider.get(), clientProvider.get());
  }
}
