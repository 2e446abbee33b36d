/*
 * Builds the VpnConnectionService through VpnGatewayModule.provideWireGuardGateway from five
 * inputs: a VpnManager2, a WireGuardEndpoint, the SdkConfiguration, a Moshi mapper and an
 * SdkEndpoint. get() pulls each input from its provider in that order and hands them to the static
 * provide, which throws NullPointerException on a null result.
 */
package app.di2;

import com.velvivia.vpnsdk.data.gateway.retrofit.SdkEndpoint;
import com.velvivia.vpnsdk.data.gateway.retrofit.WireGuardEndpoint;

import app.config.SdkConfiguration;
import dagger.internal.Preconditions;
import app.vpn3.VpnManager2;
import com.squareup.moshi.Moshi;
import vpn.api.VpnConnectionService;

import javax.inject.Provider;

public final class WireGuardServiceFactory implements Provider<VpnConnectionService> {
  private final VpnGatewayModule module;

  /**
   * Supplies the VpnManager2; ExecutorFactory in this package supplies that type from
   * VpnFeatureModule.provideVpnApi.
   */
  private final Provider<VpnManager2> executorProvider;

  /**
   * Supplies the WireGuardEndpoint.
   */
  private final Provider<WireGuardEndpoint> wireGuardEndpointProvider;

  /**
   * Supplies the SdkConfiguration.
   */
  private final Provider<SdkConfiguration> loggerProvider;

  /**
   * Supplies the Moshi mapper.
   */
  private final Provider<Moshi> clientProvider;

  /**
   * Supplies the SdkEndpoint, which is the last module argument here.
   */
  private final Provider<SdkEndpoint> sdkEndpointProvider;

  public WireGuardServiceFactory(VpnGatewayModule module,
      Provider<VpnManager2> executorProvider,
      Provider<WireGuardEndpoint> wireGuardEndpointProvider,
      Provider<SdkConfiguration> loggerProvider, Provider<Moshi> clientProvider,
      Provider<SdkEndpoint> sdkEndpointProvider) {
    this.module = module;
    this.executorProvider = executorProvider;
    this.wireGuardEndpointProvider = wireGuardEndpointProvider;
    this.loggerProvider = loggerProvider;
    this.clientProvider = clientProvider;
    this.sdkEndpointProvider = sdkEndpointProvider;
  }

  public static VpnConnectionService provide(VpnGatewayModule module, VpnManager2 vpnManager,
      WireGuardEndpoint wireGuardEndpoint, SdkConfiguration sdkConfiguration, Moshi jsonMapper,
      SdkEndpoint sdkEndpoint) {
    // Arguments follow the module signature in this order: manager, endpoint, configuration,
    // mapper, SDK endpoint.
    return Preconditions.checkNotNullFromProvides(module.provideWireGuardGateway(
            vpnManager, wireGuardEndpoint, sdkConfiguration, jsonMapper, sdkEndpoint));
  }

  @Override
  public VpnConnectionService get() {
    // All five providers are queried again on every call, and no instance is kept.
    return provide(module, executorProvider.get(), wireGuardEndpointProvider.get(),
        loggerProvider.get(), clientProvider.get(), sdkEndpointProvider.get());
  }
}
