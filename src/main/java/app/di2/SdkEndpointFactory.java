package app.di2;

import com.velvivia.vpnsdk.data.gateway.retrofit.SdkEndpoint;

import javax.inject.Provider;

import app.config.SdkConfiguration;
import okhttp3.OkHttpClient;
import retrofit2.converter.moshi.MoshiConverterFactory;

/** Supplies the {@link SdkEndpoint} (the VPN REST API) built by {@link NetworkModule}. */
public final class SdkEndpointFactory implements Provider<SdkEndpoint> {

  private final NetworkModule module;
  private final Provider<SdkConfiguration> sdkConfigurationProvider;
  private final Provider<MoshiConverterFactory> converterProvider;
  private final Provider<OkHttpClient> clientProvider;

  public SdkEndpointFactory(
      NetworkModule module,
      Provider<SdkConfiguration> sdkConfigurationProvider,
      Provider<MoshiConverterFactory> converterProvider,
      Provider<OkHttpClient> clientProvider) {
    this.module = module;
    this.sdkConfigurationProvider = sdkConfigurationProvider;
    this.converterProvider = converterProvider;
    this.clientProvider = clientProvider;
  }

  public static SdkEndpointFactory create(NetworkModule module,
      Provider<SdkConfiguration> sdkConfigurationProvider,
      Provider<MoshiConverterFactory> converterProvider, Provider<OkHttpClient> clientProvider) {
    return new SdkEndpointFactory(module, sdkConfigurationProvider, converterProvider, clientProvider);
  }

  public static SdkEndpoint provide(NetworkModule module, SdkConfiguration sdkConfiguration,
      MoshiConverterFactory converterFactory, OkHttpClient okHttpClient) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(
        module.provideSdkEndpoint(sdkConfiguration, converterFactory, okHttpClient));
  }

  @Override
  public SdkEndpoint get() {
    return provide(module, sdkConfigurationProvider.get(), converterProvider.get(), clientProvider.get());
  }
}
