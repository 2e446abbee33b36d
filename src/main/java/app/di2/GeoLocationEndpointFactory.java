/*
 * Supplies the GeoLocationCompatibilityEndpoint: get resolves the configuration,
 * MoshiConverterFactory and OkHttpClient providers and passes them with the NetworkModule to the
 * static provide, which calls provideGeoLocationEndpoint and rejects a null result. The class
 * matches CreateAccountEndpointFactory except for the module method it calls.
 */
package app.di2;

import com.velvivia.vpnsdk.compatibility.gateway.retrofit.GeoLocationCompatibilityEndpoint;

import javax.inject.Provider;

import app.config.SdkConfiguration;
import okhttp3.OkHttpClient;
import retrofit2.converter.moshi.MoshiConverterFactory;

/** Supplies the {@link GeoLocationCompatibilityEndpoint} built by {@link NetworkModule}. */
public final class GeoLocationEndpointFactory implements Provider<GeoLocationCompatibilityEndpoint> {
  /**
   * The NetworkModule instance whose provideGeoLocationEndpoint builds the endpoint; its result
   * must not be null.
   */
  private final NetworkModule module;
  private final Provider<SdkConfiguration> sessionProvider;
  private final Provider<MoshiConverterFactory> authProvider;
  private final Provider<OkHttpClient> clientProvider;

  public GeoLocationEndpointFactory(
      NetworkModule module,
      Provider<SdkConfiguration> sessionProvider,
      Provider<MoshiConverterFactory> authProvider,
      Provider<OkHttpClient> clientProvider) {
    this.module = module;
    this.sessionProvider = sessionProvider;
    this.authProvider = authProvider;
    this.clientProvider = clientProvider;
  }

  /**
   * The configuration, the MoshiConverterFactory and the OkHttpClient are passed in that order to
   * provideGeoLocationEndpoint. The result is wrapped by Preconditions.checkNotNullFromProvides.
   */
  public static GeoLocationCompatibilityEndpoint provide(NetworkModule module,
      SdkConfiguration sessionManager, MoshiConverterFactory authenticator,
      OkHttpClient okHttpClient) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(module.provideGeoLocationEndpoint(sessionManager,
        authenticator, okHttpClient));
  }

  @Override
  public GeoLocationCompatibilityEndpoint get() {
    // Providers are resolved in field order, configuration first, and an exception from any of
    // them stops the endpoint from being built.
    return provide(module, sessionProvider.get(), authProvider.get(),
        clientProvider.get());
  }

}
