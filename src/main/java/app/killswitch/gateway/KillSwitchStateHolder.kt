/*
 * Keeps the kill switch status in a StateFlow that starts at Disabled; collectors get the current
 * value at once, and setting an equal value emits nothing.
 */
package app.killswitch.gateway

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import app.killswitch.model.KillSwitchStatus as ServiceState
import service.state.StatusStore

class KillSwitchStateHolder() : StatusStore {

    private val statusFlow = MutableStateFlow<ServiceState>(ServiceState.Disabled)

    override fun statusFlow(): Flow<ServiceState> = statusFlow

    override fun setStatus(status: ServiceState) {
        statusFlow.value = status
    }

    override fun getCurrentState(): ServiceState = statusFlow.value
}
