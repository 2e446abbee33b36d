/*
 * Sends start and stop action intents to KillSwitchService, wrapped as cold flows that fire on
 * each collection and then emit Unit once.
 */
package app.killswitch.gateway

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.velvivia.killswitch.module.data.gateway.services.KillSwitchService
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import service.state.ServiceActionSource

class SystemKillSwitchGateway(
    private val context: Context,
) : ServiceActionSource {

    override fun startFlow(): Flow<Unit> = flow {
        val intent = Intent(context, KillSwitchService::class.java)
        intent.action = "START_KILL_SWITCH_SERVICE_ACTION"
        // Starting through the foreground path means the service must promptly call
        // startForeground.
        ContextCompat.startForegroundService(context, intent)
        emit(Unit)
    }

    override fun stopFlow(): Flow<Unit> = flow {
        // Stop uses plain startService so the intent reaches the already running service.
        Intent(context, KillSwitchService::class.java).apply {
            action = "STOP_KILL_SWITCH_SERVICE_ACTION"
        }.also { intent ->
            context.startService(intent)
        }
        emit(Unit)
    }
}
