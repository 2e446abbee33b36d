package app.di2;

import com.velvivia.vpnsdk.compatibility.gateway.CompabilitySdkEndpoint;

import javax.inject.Provider;

import app.config.SdkConfiguration;
import okhttp3.OkHttpClient;
import retrofit2.converter.moshi.MoshiConverterFactory;

/** Supplies the {@link CompabilitySdkEndpoint} built by {@link NetworkModule}. */
public final class EndpointFactory implements Provider<CompabilitySdkEndpoint> {
  private final NetworkModule module;
  private final Provider<SdkConfiguration> sessionProvider;
  private final Provider<MoshiConverterFactory> authProvider;
  private final Provider<OkHttpClient> clientProvider;

  public EndpointFactory(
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
   * The endpoint is built from the configuration, the MoshiConverterFactory and the OkHttpClient, in that
   * order. Changing the client's provider therefore changes the client this endpoint uses.
   */
  public static CompabilitySdkEndpoint provide(NetworkModule module, SdkConfiguration sessionManager,
      MoshiConverterFactory authenticator, OkHttpClient okHttpClient) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(module.provideCompatibilitySdkEndpoint(sessionManager,
        authenticator, okHttpClient));
  }

  @Override
  public CompabilitySdkEndpoint get() {
    // The three providers are resolved on every call, so the client used depends on how
    // clientProvider is scoped.
    return provide(module, sessionProvider.get(), authProvider.get(),
        clientProvider.get());
  }

}
