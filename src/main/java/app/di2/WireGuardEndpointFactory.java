package app.di2;

import app.config.SdkConfiguration;
import com.velvivia.vpnsdk.data.gateway.retrofit.WireGuardEndpoint;
import okhttp3.OkHttpClient;
import retrofit2.converter.moshi.MoshiConverterFactory;

/** Supplies the {@link WireGuardEndpoint} built by {@link NetworkModule#provideWireGuardEndpoint}. */
public final class WireGuardEndpointFactory {

  private WireGuardEndpointFactory() {
  }

  public static WireGuardEndpoint provide(NetworkModule module,
      SdkConfiguration sdkConfiguration,
      MoshiConverterFactory converterFactory,
      OkHttpClient okHttpClient) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(
        module.provideWireGuardEndpoint(sdkConfiguration, converterFactory, okHttpClient));
  }
}
