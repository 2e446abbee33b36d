/*
 * Picks the network gateway implementation for each service interface, switching on the optional
 * featureCompatibility block of SdkConfiguration. When that block is null, every provider that
 * checks it returns the standard gateway. When the block is present, the account and
 * API-configuration providers wrap the standard gateway in a compatibility decorator, while the
 * server-list and VPN-connection providers build a compatibility class in its place from the same
 * endpoints. Geolocation switches to the legacy endpoint only when enableLegacyIpGeoRequest is
 * IpGeoOption.Enabled. Many gateway types here are import aliases, so the class actually built is
 * the one named in the import list.
 */
package app.di2

import android.app.Application
import app.config.IpGeoOption
import app.config.SdkConfiguration
import com.squareup.moshi.Moshi
import com.velvivia.vpnsdk.compatibility.gateway.CompabilitySdkEndpoint
import com.velvivia.vpnsdk.compatibility.gateway.ServersCompatibilityGateway as CompatibilityServerListGateway
import com.velvivia.vpnsdk.compatibility.gateway.retrofit.GeoLocationCompatibilityEndpoint
import com.velvivia.vpnsdk.data.gateway.retrofit.CreateAccountEndpoint
import com.velvivia.vpnsdk.data.gateway.retrofit.SdkEndpoint
import com.velvivia.vpnsdk.data.gateway.retrofit.WireGuardEndpoint
import okhttp3.OkHttpClient
import app.vpn3.VpnManager2
import vpn.api.AccessTokenService
import vpn.api.AccountService
import vpn.api.ApiConfigService
import vpn.api.AuthTokenService
import vpn.api.ConnectionStatusService
import vpn.api.DeviceInfoService
import vpn.api.ServerListService
import vpn.api.VpnConnectionService
import vpn.api.VpnStateService2
import vpn.compatibility.CompatibilityAccountGateway
import vpn.compatibility.CompatibilityApiConfigurationGateway
import vpn.compatibility.ApiGeoLocationCompatibilityGateway as GeoLocationCompatibilityGateway
import vpn.compatibility.OpenVpnCompatibilityConfiguration
import vpn.gateway.BaseUrlGateway as AccessTokenGateway
import vpn.gateway.ApiAccountGateway as AccountGateway
import vpn.gateway.ApiConfigurationGateway as ApiConfigGateway
import vpn.gateway.ApiGeoLocationGateway as AuthTokenGateway
import vpn.gateway.UuidV5UuidGeneratorGateway as ConnectionStatusGateway
import vpn.gateway.ModuleExternalListenResetGateway as DeviceInfoGateway
import vpn.gateway.ApiServersGateway as ServerListGateway
import vpn.gateway.VpnModuleConnectionGateway
import vpn.gateway.ModuleExternalVpnStateGateway as VpnStateGateway

class VpnGatewayModule {

    fun provideAccountGateway(
        sdkEndpoint: SdkEndpoint,
        createAccountEndpoint: CreateAccountEndpoint,
        sdkConfiguration: SdkConfiguration,
        moshi: Moshi,
        application: Application
    ): AccountService {
        // The standard gateway is built first because both branches need it: the compatibility
        // branch wraps it, and the other returns it unchanged.
        val accountGateway = AccountGateway(
            sdkEndpoint = sdkEndpoint,
            createAccountEndpoint = createAccountEndpoint,
            sdkConfiguration = sdkConfiguration,
            moshi = moshi,
            context = application
        )

        val featureCompatibility = sdkConfiguration.featureCompatibility
        // A present block always selects the wrapper, whatever values the two disable flags hold;
        // the wrapper receives those flags together with the original gateway.
        if (featureCompatibility != null) {
            return CompatibilityAccountGateway(
                originalAccountGateway = accountGateway,
                disableLogoutEndpoint = featureCompatibility.disableLogoutEndpoint,
                disableCreateAccount = featureCompatibility.disableCreateAccount
            )
        }
        return accountGateway
    }

    fun provideSessionGateway(
        sdkEndpoint: SdkEndpoint,
        sdkConfiguration: SdkConfiguration,
        moshi: Moshi
    ): ApiConfigService {
        val apiConfigGateway = ApiConfigGateway(
            endpoint = sdkEndpoint,
            sdkConfiguration = sdkConfiguration,
            moshi = moshi
        )

        // This is the same wrap-or-return choice as the account gateway, with only the
        // API-configuration flag passed on.
        val featureCompatibility = sdkConfiguration.featureCompatibility
        if (featureCompatibility != null) {
            return CompatibilityApiConfigurationGateway(
                originalGateway = apiConfigGateway,
                disableApiConfigurationFetch = featureCompatibility.disableApiConfiguration
            )
        }

        return apiConfigGateway
    }

    fun provideGeoLocationGateway(
        sdkEndpoint: SdkEndpoint,
        geoLocationCompatibilityEndpoint: GeoLocationCompatibilityEndpoint,
        sdkConfiguration: SdkConfiguration,
        okhttp: OkHttpClient,
        moshi: Moshi
    ): AuthTokenService {
        // It is built on every call but returned only when the legacy option is not Enabled.
        val authTokenGateway = AuthTokenGateway(
            endpoint = sdkEndpoint,
            sdkConfiguration = sdkConfiguration,
            okhttp = okhttp,
            moshi = moshi
        )

        // The safe call yields null when featureCompatibility is absent; null falls to the else
        // branch, as does any IpGeoOption other than Enabled.
        val geoLocCompatibility = sdkConfiguration.featureCompatibility?.enableLegacyIpGeoRequest
        return when (geoLocCompatibility) {
            is IpGeoOption.Enabled -> {
                // This branch neither wraps authTokenGateway nor uses sdkEndpoint; it talks to the
                // compatibility endpoint and receives the smart-cast Enabled value itself.
                GeoLocationCompatibilityGateway(
                    geoLocationEndpoint = geoLocationCompatibilityEndpoint,
                    okhttp = okhttp,
                    ipGeoLegacyRequest = geoLocCompatibility,
                    moshi = moshi
                )
            }
            else -> authTokenGateway
        }
    }

    /**
     * Returns a DeviceInfoService backed by the VPN manager.
     */
    fun provideDeviceInfoGateway(api: VpnManager2): DeviceInfoService {
        return DeviceInfoGateway(api)
    }

    fun provideSettingsGateway(sdkConfiguration: SdkConfiguration): AccessTokenService {
        // AccessTokenGateway is the alias for BaseUrlGateway, built only from the configuration.
        return AccessTokenGateway(sdkConfiguration)
    }

    fun provideCompatibilityGateway(
        compabilitySdkEndpoint: CompabilitySdkEndpoint,
        sdkConfiguration: SdkConfiguration,
        sdkEndpoint: SdkEndpoint,
        moshi: Moshi
    ): ServerListService {

        val featureCompatibility = sdkConfiguration.featureCompatibility
        if (featureCompatibility != null) {
            // Unlike the account case, the compatibility server-list gateway replaces
            // ServerListGateway instead of wrapping it, taking serversApiVersion plus the same
            // endpoint, configuration and Moshi.
            return CompatibilityServerListGateway(
                serversApiVersion = featureCompatibility.serversApiVersion,
                compabilitySdkEndpoint = compabilitySdkEndpoint,
                sdkConfiguration = sdkConfiguration,
                sdkEndpoint = sdkEndpoint,
                moshi = moshi
            )
        }

        return ServerListGateway(
            sdkConfiguration = sdkConfiguration,
            sdkEndpoint = sdkEndpoint,
            moshi = moshi
        )
    }

    fun provideEmptyGateway(): ConnectionStatusService {
        return ConnectionStatusGateway()
    }

    fun provideWireGuardGateway(
        vpnApi: VpnManager2,
        wireGuardEndpoint: WireGuardEndpoint,
        sdkConfiguration: SdkConfiguration,
        moshi: Moshi,
        sdkEndpoint: SdkEndpoint
    ): VpnConnectionService {
        val featureCompatibility = sdkConfiguration.featureCompatibility
        if (featureCompatibility != null) {
            // These arguments are positional, so their order must follow the
            // OpenVpnCompatibilityConfiguration constructor; both OpenVPN overrides come from the
            // compatibility block and are passed as they are.
            return OpenVpnCompatibilityConfiguration(
                vpnApi,
                wireGuardEndpoint,
                sdkConfiguration,
                moshi,
                featureCompatibility.enableOpenVpnOldEncryption,
                featureCompatibility.overrideOpenVpnScrambleWord,
                sdkEndpoint
            )
        }

        // The standard connection gateway gets the same collaborators by name, without the OpenVPN
        // overrides.
        return VpnModuleConnectionGateway(
            vpnApi = vpnApi,
            wireGuardEndpoint = wireGuardEndpoint,
            sdkConfiguration = sdkConfiguration,
            moshi = moshi,
            sdkEndpoint = sdkEndpoint
        )
    }

    fun provideConnectivityGateway(iVpnApi: VpnManager2, application: Application): VpnStateService2 {
        // Unlike the device-info provider, this gateway also needs the Application; the module
        // keeps no reference to either value.
        return VpnStateGateway(vpnApi = iVpnApi, application = application)
    }
}
