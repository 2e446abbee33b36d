package app.di2;

import com.squareup.moshi.Moshi;

import javax.inject.Provider;

/** Supplies the {@link Moshi} of {@link NetworkModule}; it has no dependencies. */
public final class JsonConverterFactory implements Provider<Moshi> {

  private final NetworkModule module;

  public JsonConverterFactory(NetworkModule module) {
    this.module = module;
  }

  public static JsonConverterFactory create(NetworkModule module) {
    return new JsonConverterFactory(module);
  }

  public static Moshi provide(NetworkModule module) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(module.provideMoshi());
  }

  @Override
  public Moshi get() {
    return provide(module);
  }
}
