/*
 * Sends each reported event, by its type, to one of four data-flow managers, and exposes those
 * same managers as the EvrovioSdkFacade facades. reportEvent tests the antimalware, ZenlaVex and
 * VPN predicates in that order and falls back to the main manager. It then launches the chosen
 * handler on Dispatchers.Main in the held service scope. Each handler gets reportEvent itself as
 * its callback, so the events it reports pass through the same routing.
 */
package evrovio.plugin

import app.dataflow.MainDataFlowManager
import app.platform.Logger
import app.platform.PluginTag
import app.platform.ScopeHolder
import app.tormedor.ZenlaVexDataFlowManager
import antimalware.AntimalwareDataFlowManager
import app.vpn.dataflow.VpnDataFlowManager
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.model.vpn.events.OPNotificationStatus
import com.lantavia.evrovio.model.vpn.events.OPNotificationUpdateEvent
import com.lantavia.epaassdk.pelridor.APP_ANOMALY
import com.lantavia.epaassdk.belbedex.CHAT_PROTECTION
import com.lantavia.epaassdk.core.Events
import com.lantavia.epaassdk.zenlavex.SCAM_ALERT
import com.lantavia.epaassdk.scan.ANTIMALWARE
import com.lantavia.epaassdk.vpn.VPN
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ForegroundAndBackgroundDataFlowManager(
    private val serviceCoroutineScope: ScopeHolder,
    private val mainDataFlowManager: MainDataFlowManager,
    private val zenlaVexDataFlowManager: ZenlaVexDataFlowManager,
    private val antimalwareDataFlowManager: AntimalwareDataFlowManager,
    private val vpnDataFlowManager: VpnDataFlowManager
) : EvrovioSdkFacade {

    /**
     * APP_ANOMALY alerts count here too, so they go to the antimalware manager rather than the
     * main one.
     */
    private fun isAntimalwareEvent(event: Events): Boolean = event is ANTIMALWARE.EVT_ON_MOUNT_RESULT ||
            event is ANTIMALWARE.EVT_ON_DOWNLOAD_RESULT ||
            event is ANTIMALWARE.EVT_ON_INSTALL_RESULT ||
            event is APP_ANOMALY.EVT_ALERT

    /**
     * CHAT_PROTECTION chat alerts are grouped with the SCAM_ALERT events and routed to the
     * ZenlaVex manager.
     */
    private fun isZenlaVexEvent(event: Events): Boolean =
        event is SCAM_ALERT.EVT_ON_URL_ALERT ||
                event is SCAM_ALERT.EVT_ON_NOTIFICATION_ALERT ||
                event is SCAM_ALERT.EVT_ON_SMS_ALERT ||
                event is CHAT_PROTECTION.EVT_CHAT_ALERT

    /**
     * && binds tighter than ||, so a notification update matches only with status OPConnected and
     * other statuses fall through to the main handler, while the two VPN events match regardless.
     */
    private fun isVpnEvent(event: Events): Boolean = event is OPNotificationUpdateEvent && event.status is OPNotificationStatus.OPConnected ||
            event is VPN.EVT_TRAFFIC_UPDATED ||
            event is VPN.EVT_DM_UPDATE

    override val privacyFacade: MainDataFlowManager get() = mainDataFlowManager

    /**
     * isUrgent plays no part in routing; it is passed unchanged to whichever manager handles the
     * event.
     */
    override fun reportEvent(eventModel: EventContainerModel, isUrgent: Boolean) {
        // Handlers feed follow-up events back into this manager
        val eventCallback = ::reportEvent

        // Declared without a value; every branch of the when assigns it exactly once, which the
        // compiler requires for this val.
        val handleEvent: suspend CoroutineScope.() -> Unit
        // Only the first matching branch runs, so order decides routing for an event that
        // satisfies several predicates.
        when {
            isAntimalwareEvent(eventModel.event) -> {
                Logger.d(
                    PluginTag.tag,
                    "ForegroundAndBackgroundDataFlow - event needsRedirectToAntimalwareHandler"
                )
                handleEvent = { antimalwareDataFlowManager.onEvent(eventModel, isUrgent, eventCallback) }
            }
            isZenlaVexEvent(eventModel.event) -> {
                Logger.d(
                    PluginTag.tag,
                    "ForegroundAndBackgroundDataFlow - event needsRedirectToZenlaVexHandler"
                )
                handleEvent = {
                    zenlaVexDataFlowManager.handleEventDataFlow(
                        eventModel,
                        isUrgent,
                        eventCallback
                    )
                }
            }
            isVpnEvent(eventModel.event) -> {
                Logger.d(
                    PluginTag.tag,
                    "ForegroundAndBackgroundDataFlow - event needsRedirectToVpnHandler"
                )
                handleEvent = {
                    vpnDataFlowManager.handleEventDataFlow(
                        eventModel,
                        isUrgent,
                        eventCallback
                    )
                }
            }
            else -> {
                Logger.d(PluginTag.tag, "ForegroundAndBackgroundDataFlow - event needs main Handler")
                handleEvent = { mainDataFlowManager.handleEventDataFlow(eventModel, isUrgent, eventCallback) }
            }
        }
        // The handler only starts here, as a coroutine in the held scope on Dispatchers.Main; a
        // follow-up event from the callback is routed again and launched the same way.
        serviceCoroutineScope.launch(Dispatchers.Main, block = handleEvent)
    }

    override val vpnFacade: VpnDataFlowManager get() = vpnDataFlowManager

    override val zenlaVexFacade: ZenlaVexDataFlowManager get() = zenlaVexDataFlowManager

    override val antimalwareFacade: AntimalwareDataFlowManager get() = antimalwareDataFlowManager
}
