package app.di2;

import javax.inject.Provider;

import app.config.SdkConfiguration;

/** Supplies the HTTP client component built by {@link NetworkModule}. */
public final class SessionStoreFactory implements Provider<okhttp3.logging.HttpLoggingInterceptor> {

  private final NetworkModule module;
  private final Provider<SdkConfiguration> sessionProvider;

  public SessionStoreFactory(
      NetworkModule module,
      Provider<SdkConfiguration> sessionProvider) {
    this.module = module;
    this.sessionProvider = sessionProvider;
  }

  /**
   * Static counterpart of the constructor, used when the graph wires the client's dependencies.
   */
  public static SessionStoreFactory create(NetworkModule module,
      Provider<SdkConfiguration> sessionProvider) {
    return new SessionStoreFactory(module, sessionProvider);
  }

  /**
   * The module builds the HttpLoggingInterceptor from the configuration alone. ClientFactory then consumes
   * it as pinningInterceptor.
   */
  public static okhttp3.logging.HttpLoggingInterceptor provide(NetworkModule module, SdkConfiguration sessionManager) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(module.providePinningInterceptor(sessionManager));
  }

  @Override
  public okhttp3.logging.HttpLoggingInterceptor get() {
    return provide(module, sessionProvider.get());
  }

}
