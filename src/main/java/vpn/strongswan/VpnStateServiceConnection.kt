package vpn.strongswan

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import logging.AppLogger
import org.strongswan.android.logic.VpnStateService

/**
 * Service connection that hands the bound VpnStateService over to its holder (the StrongSwanConnection), so that
 * the connection object can handle the service directly.
 */
class VpnStateServiceConnection(private val vpnStateServiceHolder: VpnStateServiceHolder) : ServiceConnection {

    /**
     * Callback on a successful service connection
     *
     * @param name the component name of the service
     * @param service the binder for the service
     */
    override fun onServiceConnected(name: ComponentName?, service: IBinder) {
        AppLogger.info("VpnStateServiceConnection($this) service connected: $service")
        // Binding only works in-process. The binder must be the StrongSwan LocalBinder, otherwise
        // the cast throws ClassCastException.
        vpnStateServiceHolder.setVpnStateService((service as VpnStateService.LocalBinder).service)
    }

    /**
     * Callback on a service disconnection
     *
     * @param name the component name of the service
     */
    override fun onServiceDisconnected(name: ComponentName?) {
        AppLogger.info("VpnStateServiceConnection($this) service disconnected")
        // The holder gets null here and must treat the service as gone.
        vpnStateServiceHolder.setVpnStateService(null)
    }
}
