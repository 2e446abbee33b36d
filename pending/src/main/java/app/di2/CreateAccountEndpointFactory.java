package app.di2;

import com.velvivia.vpnsdk.data.gateway.retrofit.CreateAccountEndpoint;

import javax.inject.Provider;

import app.config.SdkConfiguration;
import Mc.z_2;
import Nd.a_2;

/** Supplies the {@link CreateAccountEndpoint} built by {@link NetworkModule}. */
public final class CreateAccountEndpointFactory implements Provider<CreateAccountEndpoint> {

  private final NetworkModule module;
  private final Provider<SdkConfiguration> sessionProvider;
  private final Provider<a_2> authProvider;
  private final Provider<z_2> clientProvider;

  public CreateAccountEndpointFactory(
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
   * The inputs are the same as those of EndpointFactory and GeoLocationEndpointFactory:
   * configuration, the Nd.a_2 value and the client. Only the module method differs.
   */
  public static CreateAccountEndpoint provide(NetworkModule module, SdkConfiguration sdkConfiguration,
      a_2 authenticator, z_2 sdkClient) {
    return Y9.b_2.c(
        module.provideCreateAccountEndpoint(sdkConfiguration,
            authenticator, sdkClient));
  }

  @Override
  public CreateAccountEndpoint get() {
    // The client comes from clientProvider, so it is whatever that provider yields on this call.
    return provide(module, sessionProvider.get(), authProvider.get(),
        clientProvider.get());
  }
}
