package app.di2;

import javax.inject.Provider;

import app.config.SdkConfiguration;
import Mc.z_2;

/** Supplies the HTTP client built by {@link NetworkModule}. */
public final class ClientFactory implements Provider<z_2> {

  private final NetworkModule module;
  private final Provider<SdkConfiguration> sessionProvider;
  private final Provider<ad.a_2> clientProvider;

  public ClientFactory(
      NetworkModule module,
      Provider<SdkConfiguration> sessionProvider,
      Provider<ad.a_2> clientProvider) {
    this.module = module;
    this.sessionProvider = sessionProvider;
    this.clientProvider = clientProvider;
  }

  public static ClientFactory create(
      NetworkModule module,
      Provider<SdkConfiguration> sessionProvider,
      Provider<ad.a_2> clientProvider) {
    return new ClientFactory(module, sessionProvider, clientProvider);
  }

  /**
   * The client is built from the configuration together with the ad.a_2 value, which
   * SessionStoreFactory provides. The result is wrapped by Y9.b_2.c.
   */
  public static z_2 provide(NetworkModule module,
      SdkConfiguration sessionManager, ad.a_2 pinningInterceptor) {
    return Y9.b_2.c(
        module.provideHttpClient(sessionManager, pinningInterceptor));
  }

  @Override
  public z_2 get() {
    // Resolving clientProvider may build the ad.a_2 value through its own provider on each call.
    return provide(module, sessionProvider.get(), clientProvider.get());
  }

}
