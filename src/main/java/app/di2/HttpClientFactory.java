package app.di2;

import com.squareup.moshi.Moshi;

import javax.inject.Provider;

import retrofit2.converter.moshi.MoshiConverterFactory;

/** Supplies the Retrofit converter of {@link NetworkModule}, over the graph's {@link Moshi}. */
public final class HttpClientFactory implements Provider<MoshiConverterFactory> {

  private final NetworkModule module;
  private final Provider<Moshi> moshiProvider;

  public HttpClientFactory(NetworkModule module, Provider<Moshi> moshiProvider) {
    this.module = module;
    this.moshiProvider = moshiProvider;
  }

  public static HttpClientFactory create(NetworkModule module, Provider<Moshi> moshiProvider) {
    return new HttpClientFactory(module, moshiProvider);
  }

  public static MoshiConverterFactory provide(NetworkModule module, Moshi moshi) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(module.provideConverterFactory(moshi));
  }

  @Override
  public MoshiConverterFactory get() {
    return provide(module, moshiProvider.get());
  }
}
