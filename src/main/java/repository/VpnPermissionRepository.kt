package repository

import kotlinx.coroutines.flow.Flow
import model.ConnectivityStatus

/**
 * The stored VPN permission of the kill switch.
 */
interface VpnPermissionRepository {
    fun save(vpnPermission: ConnectivityStatus): Flow<Unit>
    fun get(): Flow<ConnectivityStatus>
}
