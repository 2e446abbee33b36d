/*
 * Holds a service status with a synchronous read, a Flow of changes and a setter. The status type
 * is KillSwitchStatus, imported under an alias.
 */
package service.state

import app.killswitch.model.KillSwitchStatus as ServiceStatus
import kotlinx.coroutines.flow.Flow

interface StatusStore {
    fun getCurrentState(): ServiceStatus
    fun statusFlow(): Flow<ServiceStatus>
    fun setStatus(status: ServiceStatus)
}
