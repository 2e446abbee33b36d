package app.killswitch.control

/**
 * Drives the kill switch from the network monitor service: [onStartService] follows the network
 * events until the service stops, [onStopService] stops the kill switch's tunnel.
 */
interface KillSwitchManager {
    suspend fun onStartService()
    suspend fun onStopService()
    fun attachService(service: MonitorService)
    fun detachService()
}
