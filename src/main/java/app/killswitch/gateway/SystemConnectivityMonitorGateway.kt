/*
 * Starts and stops NetworkMonitorService by sending it start or stop action intents. Both flows
 * are cold, so the intent goes out each time a flow is collected, and then Unit is emitted once.
 */
package app.killswitch.gateway

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.velvivia.killswitch.module.data.gateway.services.NetworkMonitorService
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import service.state.ServiceController

class SystemConnectivityMonitorGateway(
    private val context: Context,
) : ServiceController {

    override fun start(): Flow<Unit> = flow {
        val intent = Intent(context, NetworkMonitorService::class.java).apply {
            action = "START_KILL_SWITCH_NETWORK_MONITOR_SERVICE_ACTION"
        }
        // The foreground start obliges the service to call startForeground soon after it starts.
        ContextCompat.startForegroundService(context, intent)
        emit(Unit)
    }

    override fun stop(): Flow<Unit> = flow {
        val intent = Intent(context, NetworkMonitorService::class.java).apply {
            action = "STOP_KILL_SWITCH_NETWORK_MONITOR_SERVICE_ACTION"
        }
        // A plain startService delivers the stop action to the running service without a new
        // foreground requirement.
        context.startService(intent)
        emit(Unit)
    }
}
