package service.state

import service.model.ServiceStatus
import kotlinx.coroutines.flow.Flow

/**
 * Holds the current ServiceStatus, exposes it as a flow, and lets it be set.
 */
interface StatusStore {
    val currentState: ServiceStatus
    fun statusFlow(): Flow<ServiceStatus>
    fun setStatus(status: ServiceStatus)
}
