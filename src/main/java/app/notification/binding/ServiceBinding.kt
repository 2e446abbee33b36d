package app.notification.binding

import app.notification.model.ServiceNotification
import kotlinx.coroutines.flow.Flow

/**
 * The notifications the kill switch's foreground services show.
 */
interface ServiceBinding {
    fun killSwitchNotification(): Flow<ServiceNotification>
    fun networkMonitorNotification(): Flow<ServiceNotification>
}
