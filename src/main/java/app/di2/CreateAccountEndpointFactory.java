/*
 * Produces the CreateAccountEndpoint by resolving the configuration, the MoshiConverterFactory and
 * the OkHttpClient from three providers in get and forwarding them to
 * NetworkModule.provideCreateAccountEndpoint through the static provide. The client comes from its
 * own provider, so whichever OkHttpClient binding the graph supplies is the one this endpoint is
 * built with.
 */
package app.di2;

import com.velvivia.vpnsdk.data.gateway.retrofit.CreateAccountEndpoint;

import javax.inject.Provider;

import app.config.SdkConfiguration;
import okhttp3.OkHttpClient;
import retrofit2.converter.moshi.MoshiConverterFactory;

/** Supplies the {@link CreateAccountEndpoint} built by {@link NetworkModule}. */
public final class CreateAccountEndpointFactory implements Provider<CreateAccountEndpoint> {

  private final NetworkModule module;
  private final Provider<SdkConfiguration> sessionProvider;
  private final Provider<MoshiConverterFactory> authProvider;
  /**
   * Supplies the OkHttpClient; get resolves it last, after the configuration and converter
   * providers.
   */
  private final Provider<OkHttpClient> clientProvider;

  public CreateAccountEndpointFactory(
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
   * The inputs are the same as those of EndpointFactory and GeoLocationEndpointFactory:
   * configuration, the MoshiConverterFactory and the client. Only the module method differs.
   */
  public static CreateAccountEndpoint provide(NetworkModule module, SdkConfiguration sdkConfiguration,
      MoshiConverterFactory authenticator, OkHttpClient sdkClient) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(
        module.provideCreateAccountEndpoint(sdkConfiguration,
            authenticator, sdkClient));
  }

  @Override
  public CreateAccountEndpoint get() {
    // Each call resolves all three providers again, so a provider that builds a new object per
    // call yields a new object for every endpoint built here.
    return provide(module, sessionProvider.get(), authProvider.get(),
        clientProvider.get());
  }
}
