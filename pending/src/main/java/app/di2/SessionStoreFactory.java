package app.di2;

import javax.inject.Provider;

import app.config.SdkConfiguration;

/** Supplies the HTTP client component built by {@link NetworkModule}. */
public final class SessionStoreFactory implements Provider<ad.a_2> {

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
   * The module builds the ad.a_2 value from the configuration alone. ClientFactory then consumes
   * it as pinningInterceptor.
   */
  public static ad.a_2 provide(NetworkModule module, SdkConfiguration sessionManager) {
    return Y9.b_2.c(module.providePinningInterceptor(sessionManager));
  }

  @Override
  public ad.a_2 get() {
    return provide(module, sessionProvider.get());
  }

}
