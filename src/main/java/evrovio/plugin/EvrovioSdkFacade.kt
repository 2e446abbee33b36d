/*
 * Groups the four data flow managers that EvrovioPlugin passes event sinks to and switches between
 * foreground and background flow, plus a reportEvent call for single events.
 */
package evrovio.plugin

import antimalware.AntimalwareDataFlowManager
import app.dataflow.MainDataFlowManager
import app.vpn.dataflow.VpnDataFlowManager
import com.lantavia.evrovio.model.events.EventContainerModel
import app.tormedor.ZenlaVexDataFlowManager

interface EvrovioSdkFacade {

    // anti malware
    val antimalwareFacade: AntimalwareDataFlowManager

    // privacy
    val privacyFacade: MainDataFlowManager

    // vpn
    val vpnFacade: VpnDataFlowManager

    // scam alert
    val zenlaVexFacade: ZenlaVexDataFlowManager

    fun reportEvent(eventModel: EventContainerModel, shouldNotSendEventToApp: Boolean)
}
