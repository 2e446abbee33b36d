package app.di2;

import com.velvivia.vpnsdk.compatibility.gateway.CompabilitySdkEndpoint;

import javax.inject.Provider;

import app.config.SdkConfiguration;
import Mc.z_2;
import Nd.a_2;

/** Supplies the {@link CompabilitySdkEndpoint} built by {@link NetworkModule}. */
public final class EndpointFactory implements Provider<CompabilitySdkEndpoint> {
  private final NetworkModule module;
  private final Provider<SdkConfiguration> sessionProvider;
  private final Provider<a_2> authProvider;
  private final Provider<z_2> clientProvider;

  public EndpointFactory(
      NetworkModule module,
      Provider<SdkConfiguration> sessionProvider,
      Provider<a_2> authProvider,
      Provider<z_2> clientProvider) {
    this.module = module;
    this.sessionProvider = sessionProvider;
    this.authProvider = authProvider;
    this.clientProvider = clientProvider;
  }

  /**
   * The endpoint is built from the configuration, the Nd.a_2 value and the Mc.z_2 client, in that
   * order. Changing the client's provider therefore changes the client this endpoint uses.
   */
  public static CompabilitySdkEndpoint provide(NetworkModule module, SdkConfiguration sessionManager,
      a_2 authenticator, z_2 okHttpClient) {
    return Y9.b_2.c(module.provideCompatibilitySdkEndpoint(sessionManager,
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
