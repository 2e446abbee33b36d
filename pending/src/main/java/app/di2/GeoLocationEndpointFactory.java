package app.di2;

import com.velvivia.vpnsdk.compatibility.gateway.retrofit.GeoLocationCompatibilityEndpoint;

import javax.inject.Provider;

import app.config.SdkConfiguration;
import Mc.z_2;
import Nd.a_2;

/** Supplies the {@link GeoLocationCompatibilityEndpoint} built by {@link NetworkModule}. */
public final class GeoLocationEndpointFactory implements Provider<GeoLocationCompatibilityEndpoint> {
  private final NetworkModule module;
  private final Provider<SdkConfiguration> sessionProvider;
  private final Provider<a_2> authProvider;
  private final Provider<z_2> clientProvider;

  public GeoLocationEndpointFactory(
      NetworkModule module,
      Provider<SdkConfiguration> sessionProvider,
      Provider<a_2> authProvider,
      Provider<z_2> clientProvider) {
    this.module = module;
    this.sessionProvider = sessionProvider;
    this.authProvider = authProvider;
    this.clientProvider = clientProvider;
  }

  /**
   * The configuration, the Nd.a_2 value and the Mc.z_2 client are passed in that order to
   * provideGeoLocationEndpoint. The result is wrapped by Y9.b_2.c.
   */
  public static GeoLocationCompatibilityEndpoint provide(NetworkModule module,
      SdkConfiguration sessionManager, a_2 authenticator,
      z_2 okHttpClient) {
    return Y9.b_2.c(module.provideGeoLocationEndpoint(sessionManager,
        authenticator, okHttpClient));
  }

  @Override
  public GeoLocationCompatibilityEndpoint get() {
    // Every call resolves all three providers, so each request gets whatever client clientProvider
    // currently yields.
    return provide(module, sessionProvider.get(), authProvider.get(),
        clientProvider.get());
  }

}
