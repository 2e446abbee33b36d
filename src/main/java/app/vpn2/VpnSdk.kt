/*
 * Validates an SdkConfiguration and, only if it passes, sets up the SDK's global services and
 * returns a new VpnSdk wrapped in InitResult.Success. Checks run in a fixed order, so the first
 * missing value decides which failure comes back. Construction must follow VpnSdkHolder.setup,
 * because the init block takes its injector from that holder to fill the three lateinit fields.
 */
package app.vpn2

import android.app.Application
import app.config.SdkConfiguration
import javax.inject.Inject
import account.AccountRepository
import app.vpn.service.VpnConnectionManager
import app.vpn.state.StateMonitor
import app.vpn.holder.VpnSdkHolder
import obtatec.TrafficConfigurator
import logging.AppLogger
import vpn.setTag

class VpnSdk private constructor() {

    @Inject
    lateinit var vpnAccount: AccountRepository

    @Inject
    lateinit var vpnConnection: VpnConnectionManager

    @Inject
    lateinit var vpnHelper: StateMonitor

    companion object {
        fun initialize(
            application: Application,
            sdkConfiguration: SdkConfiguration
        ): InitResult = run {

            // isBlank treats a whitespace-only id or secret as missing; e.g. a clientId of "  "
            // yields MissingClientId even if the secret is also blank.
            when {

                sdkConfiguration.partnerConfiguration.clientId.isBlank() ->
                    InitResult.MissingClientId

                sdkConfiguration.partnerConfiguration.clientSecret.isBlank() ->
                    InitResult.MissingSecret

                sdkConfiguration.vpnApi.serversEndpoint.isEmpty() ->
                    InitResult.NoServers

                else -> {
                    VpnSdkHolder.setup(application, sdkConfiguration)
                    TrafficConfigurator.configure(sdkConfiguration.vpnSdkLogTag)
                    setTag(sdkConfiguration.vpnSdkLogTag)
                    AppLogger.init(sdkConfiguration.vpnSdkLogTag)
                    InitResult.Success(VpnSdk())
                }
            }
        }

        sealed class InitResult {
            data class Success(val vpnSdk: VpnSdk) : InitResult()
            object MissingClientId : InitResult()
            object MissingSecret : InitResult()
            object NoServers : InitResult()
        }
    }

    /**
     * If injector() returns null, injection is skipped and reading any lateinit field throws
     * UninitializedPropertyAccessException.
     */
    init {
        VpnSdkHolder.injector()?.inject(this)
    }
}
