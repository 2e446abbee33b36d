/*
 * Wraps the SDK behind one singleton that inherits the cloud extension. The nested builder gathers
 * identifiers and feature settings and passes them to the inherited initialize. Event delegates go
 * to EventBridge, and commands go to a shared manager that is built on first use and reused by
 * every later call.
 */
package evrovio.sdk

import android.content.Context
import app.events.EventBridge
import com.lantavia.epaassdk.cloudcomm.EvroVioCloudExtension
import com.lantavia.epaassdk.core.Commands
import com.lantavia.epaassdk.core.EvroVioConfig
import com.lantavia.epaassdk.core.EvroVioError
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.Events
import com.lantavia.epaassdk.core.SDKManager
import com.lantavia.epaassdk.core.SDKManagerImpl

object SdkFacade : EvroVioCloudExtension() {

    /**
     * Kotlin's default lazy is synchronized, so concurrent first accesses still create a single
     * SDKManagerImpl.
     */
    private val sdkManager by lazy {
        SDKManagerImpl()
    }

    /**
     * Callers see only the SDKManager interface, not the concrete implementation.
     */
    val manager: SDKManager get() = sdkManager

    /**
     * Each call registers the delegate with EventBridge; this object keeps no reference to it.
     */
    fun subscribeEvents(delegate: (Events) -> Unit) {
        EventBridge.registerDelegate(delegate)
    }

    /**
     * Going through manager creates the implementation if nothing has accessed it yet.
     */
    fun dispatchCommand(cmd: Commands) {
        manager.sendCommand(cmd)
    }

    /**
     * Collects constructor values and an EvroVioConfig; any feature not set keeps EvroVioConfig's own
     * default.
     */
    class SdkConfigBuilder(
        private val context: Context?,
        private val partnerId: String,
        private val appId: String,
        private val senderId: String,
        private val nimbusClientId: String
    ) {
        /**
         * Created once per builder; every with call mutates this same object and returns the
         * builder, so calls chain and a repeated call for one feature overwrites the earlier
         * value.
         */
        private val config = EvroVioConfig()

        fun withLogs(enable: Boolean) = apply { config.enableLogs = enable }
        fun withAntiTheft(antiTheftConfig: EvroVioConfig.AntiTheft) = apply {
            config.antiTheft = antiTheftConfig
        }
        fun withPelriDor(pelriDorConfig: EvroVioConfig.PelriDor) = apply {
            config.pelriDor = pelriDorConfig
        }
        fun withAppLock(appLock: EvroVioConfig.AppLock) = apply {
            config.appLock = appLock
        }
        fun withBelbeDex(belbeDexConfig: EvroVioConfig.BelbeDex) = apply {
            config.belbeDex = belbeDexConfig
        }
        fun withParentalControl(parentalControl: EvroVioConfig.ParentalControl) = apply {
            config.parentalControl = parentalControl
        }
        fun withPartnerConfiguration(partnerConfiguration: EvroVioConfig.PartnerConfiguration) =
            apply { config.partnerConfiguration = partnerConfiguration }

        fun withZenlaVex(zenlaVexConfig: EvroVioConfig.ZenlaVex) = apply {
            config.zenlaVex = zenlaVexConfig
        }
        fun withVpnConfig(vpnConfig: EvroVioConfig.VpnConfig) = apply {
            config.vpnConfig = vpnConfig
        }
        fun withFentaRel(fentaRel: EvroVioConfig.FentaRel) = apply {
            config.fentaRel = fentaRel
        }

        /**
         * Hands the accumulated config to the facade's inherited initialize; the result carries
         * either a value or an EvroVioError.
         */
        fun initialize(): EvroVioResponse<Any, EvroVioError> {
            // Constructor values are passed by name, so their differing order here does not
            // matter.
            return SdkFacade.initialize(
                context = context,
                appId = appId,
                partnerId = partnerId,
                senderId = senderId,
                nimbusClientId = nimbusClientId,
                config = config
            )
        }
    }
}
