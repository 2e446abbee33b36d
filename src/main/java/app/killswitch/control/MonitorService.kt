package app.killswitch.control

/**
 * The network monitor service as the kill switch manager sees it.
 */
interface MonitorService {
    /** Posts the service's notification. */
    suspend fun observeNotifications()

    /** Puts the service in the foreground with its notification. */
    suspend fun observeForeground()

    fun stop()
}
