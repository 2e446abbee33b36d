package vpn.strongswan

import org.strongswan.android.logic.VpnStateService

/**
 * Defines the interface for setting a new VpnStateService. This setter is called once the service has connected.
 */
interface VpnStateServiceHolder {

    /**
     * Setter for the bound service
     *
     * @param vpnStateService the vpn state service that has just been bound, or null once it is disconnected
     */
    fun setVpnStateService(vpnStateService: VpnStateService?)
}
