package app.di2;

import javax.inject.Provider;

import app.config.SdkConfiguration;
import okhttp3.OkHttpClient;

/** Supplies the HTTP client built by {@link NetworkModule}. */
public final class ClientFactory implements Provider<OkHttpClient> {

  private final NetworkModule module;
  private final Provider<SdkConfiguration> sessionProvider;
  private final Provider<okhttp3.logging.HttpLoggingInterceptor> clientProvider;

  public ClientFactory(
      NetworkModule module,
      Provider<SdkConfiguration> sessionProvider,
      Provider<okhttp3.logging.HttpLoggingInterceptor> clientProvider) {
    this.module = module;
    this.sessionProvider = sessionProvider;
    this.clientProvider = clientProvider;
  }

  public static ClientFactory create(
      NetworkModule module,
      Provider<SdkConfiguration> sessionProvider,
      Provider<okhttp3.logging.HttpLoggingInterceptor> clientProvider) {
    return new ClientFactory(module, sessionProvider, clientProvider);
  }

  /**
   * The client is built from the configuration together with the HttpLoggingInterceptor, which
   * SessionStoreFactory provides. The result is wrapped by Preconditions.checkNotNullFromProvides.
   */
  public static OkHttpClient provide(NetworkModule module,
      SdkConfiguration sessionManager, okhttp3.logging.HttpLoggingInterceptor pinningInterceptor) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(
        module.provideHttpClient(sessionManager, pinningInterceptor));
  }

  @Override
  public OkHttpClient get() {
    // Resolving clientProvider may build the HttpLoggingInterceptor through its own provider on each call.
    return provide(module, sessionProvider.get(), clientProvider.get());
  }

}
