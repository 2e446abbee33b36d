package vpn.service

import android.net.TrafficStats
import android.os.Process
import app.events.EventBridge
import app.log.VpnLogger
import app.notification.binding.ServiceBinding
import app.notification.factory.ServiceBindingFactory
import app.notification.model.ServiceNotification
import app.vpn.config.Location2
import app.vpn.config.VpnState2
import app.vpn.model.VpnFailure
import app.vpn.service.VpnConnectionManager
import com.lantavia.epaassdk.core.EvroVioProvider
import com.lantavia.epaassdk.vpn.VPN
import com.lantavia.epaassdk.vpn.VpnState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import vpn.settings.VpnSettings

class WlService {

    companion object {

        /**
         * This must be assigned before vpnStateUpdate is called, or the lateinit access throws.
         */
        lateinit var vpnSdk: VpnSdk

        /**
         * Deltas are dropped when no traffic callback is set.
         */
        private val dmCounterUtility = DmCounterUtility { trafficCallback?.invoke(it) }

        private var rxBytesBase: Long = 0L

        private var txBytesBase: Long = 0L

        private var connectJob: Job? = null

        private var trafficCallback: ((Pair<Long, Long>) -> Unit)? = null

        private var usageCallback: ((Long, Long) -> Unit)? = null

        private val currentRxBytes: Long
            get() = TrafficStats.getUidRxBytes(Process.myUid())

        private val currentTxBytes: Long
            get() = TrafficStats.getUidTxBytes(Process.myUid())

        fun vpnStateUpdate(callback: (Pair<VpnState, VpnFailure?>) -> Unit, updateInterval: Long) {
            GlobalScope.launch {
                vpnSdk.connectionManager.vpnStateFlow.collectLatest { result ->
                    if (result is VpnConnectionManager.StateResult.Success) {
                        val vpnState = result.state
                        VpnLogger.logWarning("WlService vpnStateUpdate = $vpnState")
                        val isConnected = vpnState is VpnState2.Connected
                        if (isConnected) {
                            // Cancel the previous loop first, so only one loop at a time resets
                            // and reads the byte baselines.
                            connectJob?.cancel()
                            // Reports traffic deltas since the connection was established.
                            connectJob = GlobalScope.launch {
                                if (VpnSettings.isAdsAndTrackersEnabled) {
                                    // This is a child of connectJob, so cancelling connectJob also
                                    // cancels a pending ads update.
                                    launch(Dispatchers.IO) {
                                        dmCounterUtility.initialUpdateAds()
                                    }
                                }
                                // Baselines are taken per connection for this app's uid. For
                                // example, base 1000 and current 1500 reports a delta of 500.
                                rxBytesBase = currentRxBytes
                                txBytesBase = currentTxBytes
                                while (isActive) {
                                    val rxDelta = currentRxBytes - rxBytesBase
                                    val txDelta = currentTxBytes - txBytesBase
                                    // Arguments are passed as tx first, then rx.
                                    usageCallback?.invoke(txDelta, rxDelta)
                                    delay(updateInterval)
                                }
                            }
                        } else {
                            connectJob?.cancel()
                        }
                        val state = when {
                            isConnected -> VpnState.CONNECTED
                            vpnState is VpnState2.Reconnecting ->
                                if (vpnState.reason.contains("reconnecting", ignoreCase = true)) {
                                    VpnState.PAUSED
                                } else {
                                    VpnState.CONNECTING
                                }
                            else -> VpnState.IDLE
                        }
                        // No failure is ever passed here, even when the state is IDLE.
                        callback.invoke(Pair(state, null))
                    } else {
                        VpnLogger.logError("Unable to listen to VPN State")
                    }
                }
            }
        }

        class NotificationConfigProvider : ServiceBinding {

            /**
             * The pair is passed in swapped order: second, then first.
             */
            override fun killSwitchNotification(): Flow<ServiceNotification> =
                flowOf(
                    ServiceNotification(
                        EvroVioProvider.config!!.vpnConfig!!.killSwitchNotification.second,
                        EvroVioProvider.config!!.vpnConfig!!.killSwitchNotification.first
                    )
                )

            override fun networkMonitorNotification(): Flow<ServiceNotification> =
                flowOf(
                    ServiceNotification(
                        EvroVioProvider.config!!.vpnConfig!!.networkMonitorNotification.second,
                        EvroVioProvider.config!!.vpnConfig!!.networkMonitorNotification.first
                    )
                )
        }

        class NotificationProviderFactory : ServiceBindingFactory {
            override fun create(): ServiceBinding = NotificationConfigProvider()
        }

        object ActiveFilter {
            /**
             * A server passes only if it is active, enabled and available.
             */
            operator fun invoke(it: Location2.Server): Boolean = it.isActive && it.isEnabled && it.isAvailable
        }

        class ByCountComparator<T> : Comparator<Location2.Server> {
            override fun compare(a: Location2.Server, b: Location2.Server): Int {
                return compareValues(
                    a.info.country.name,
                    b.info.country.name
                )
            }
        }

        class ByEntryKeyComparator<T> : Comparator<Location2.Server> {
            override fun compare(a: Location2.Server, b: Location2.Server): Int {
                return compareValues(
                    a.info.city,
                    b.info.city
                )
            }
        }

        object AlwaysOnConnector {
            operator fun invoke() {
                EventBridge.dispatchEvent(
                    VPN.EVT_CONNECTION_TRIGGER(VPN.EVT_CONNECTION_TRIGGER.AutoConnectReason.AlwaysOn)
                )
            }
        }
    }
}
