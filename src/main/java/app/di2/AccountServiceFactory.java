/*
 * Builds an AccountService on demand by pulling one value from each of five injected providers and
 * handing them, with the VpnGatewayModule, to provideAccountGateway. get() delegates to the static
 * provide, so a caller that already holds the inputs can skip the providers. Either path rejects a
 * null result from the module.
 */
package app.di2;

import android.app.Application;

import com.velvivia.vpnsdk.data.gateway.retrofit.CreateAccountEndpoint;
import com.velvivia.vpnsdk.data.gateway.retrofit.SdkEndpoint;

import app.config.SdkConfiguration;
import dagger.internal.Preconditions;
import com.squareup.moshi.Moshi;
import vpn.api.AccountService;

import javax.inject.Provider;

public final class AccountServiceFactory implements Provider<AccountService> {
  private final VpnGatewayModule module;

  private final Provider<SdkEndpoint> sdkEndpointProvider;

  private final Provider<CreateAccountEndpoint> createAccountEndpointProvider;

  /**
   * Supplies the SdkConfiguration, which the module receives as its fourth argument.
   */
  private final Provider<SdkConfiguration> loggerProvider;

  /**
   * Supplies the Moshi instance that the module receives as the JSON mapper.
   */
  private final Provider<Moshi> clientProvider;

  private final Provider<Application> applicationProvider;

  public AccountServiceFactory(VpnGatewayModule module,
      Provider<SdkEndpoint> sdkEndpointProvider,
      Provider<CreateAccountEndpoint> createAccountEndpointProvider,
      Provider<SdkConfiguration> loggerProvider, Provider<Moshi> clientProvider,
      Provider<Application> applicationProvider) {
    this.module = module;
    this.sdkEndpointProvider = sdkEndpointProvider;
    this.createAccountEndpointProvider = createAccountEndpointProvider;
    this.loggerProvider = loggerProvider;
    this.clientProvider = clientProvider;
    this.applicationProvider = applicationProvider;
  }

  /**
   * Throws NullPointerException if provideAccountGateway returns null, so null never reaches the
   * dependency graph.
   */
  public static AccountService provide(VpnGatewayModule module, SdkEndpoint endpoint,
      CreateAccountEndpoint createAccountEndpoint, SdkConfiguration sdkConfiguration, Moshi jsonMapper,
      Application application) {
    return Preconditions.checkNotNullFromProvides(module.provideAccountGateway(
            endpoint, createAccountEndpoint, sdkConfiguration, jsonMapper, application));
  }

  @Override
  public AccountService get() {
    // Every call asks each provider again, left to right in argument order, and calls the module
    // anew. Nothing is cached here, so any sharing of instances depends on the providers and the
    // module.
    return provide(module, sdkEndpointProvider.get(), createAccountEndpointProvider.get(),
        loggerProvider.get(), clientProvider.get(), applicationProvider.get());
  }
}
