/*
 * Defines the VPN command and event types: each nested CMD_ class is a VPN<T> command that carries
 * its inputs and a typed callback expecting an EvroVioResponse of T or VpnError. Each EVT_ class
 * is an Events value that carries the data for one notification. Every command hands its callback
 * to the VPN constructor, so cmdCallback and the subclass's callback property hold the same
 * function. A coroutine scope can be attached to a command with setScope, and scope reads null
 * until that happens.
 */
package com.lantavia.epaassdk.vpn

import android.app.Activity
import com.lantavia.epaassdk.core.Commands
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.Events
import kotlinx.coroutines.CoroutineScope

/**
 * T fixes the success type the callback accepts, so whoever answers a command must supply a value
 * of T or a VpnError.
 */
open class VPN<T> constructor(
    val cmdCallback: ((EvroVioResponse<T, VpnError>) -> Unit),
) : Commands() {

    /**
     * The mutable backing field is private, so outside code can read scope but can change it only
     * through setScope.
     */
    @Suppress("PropertyName")
    private var _scope: CoroutineScope? = null

    // Stays null until a scope has been assigned through setScope.
    val scope: CoroutineScope?
        get() = _scope

    /**
     * Each call replaces the previously stored scope, and nothing in this class sets it back to
     * null.
     */
    fun setScope(scope: CoroutineScope) {
        _scope = scope
    }

    class CMD_FETCH_IP(
        val callback: ((EvroVioResponse<IpInfo, VpnError>) -> Unit)
    ) : VPN<IpInfo>(callback)

    class CMD_IS_CONFIGURED(
        val callback: ((EvroVioResponse<Boolean, VpnError>) -> Unit)
    ) : VPN<Boolean>(callback)

    class CMD_CONFIGURE(
        val callback: ((EvroVioResponse<Unit, VpnError>) -> Unit)
    ) : VPN<Unit>(callback)

    class CMD_CONNECT(
        val options: ConnectionOptions,
        val callback: ((EvroVioResponse<Unit, VpnError>) -> Unit)
    ) : VPN<Unit>(callback)

    class CMD_LOCATIONS(
        val callback: ((EvroVioResponse<List<Location>, VpnError>) -> Unit)
    ) : VPN<List<Location>>(callback)

    class CMD_PROTOCOLS(
        val callback: ((EvroVioResponse<List<SupportedProtocol>, VpnError>) -> Unit)
    ) : VPN<List<SupportedProtocol>>(callback)

    class CMD_DISCONNECT(
        val callback: ((EvroVioResponse<Unit, VpnError>) -> Unit)
    ) : VPN<Unit>(callback)

    class CMD_GET_STATE(
        val callback: ((EvroVioResponse<VpnState, VpnError>) -> Unit)
    ) : VPN<VpnState>(callback)

    /**
     * value pairs a Boolean with a SettingType, while CMD_GET_SETTING takes only a SettingType and
     * answers with a Boolean.
     */
    class CMD_SET_SETTING(
        val value: Pair<Boolean, SettingType>,
        val callback: ((EvroVioResponse<Unit, VpnError>) -> Unit)
    ) : VPN<Unit>(callback)

    class CMD_GET_SETTING(
        val value: SettingType,
        val callback: ((EvroVioResponse<Boolean, VpnError>) -> Unit)
    ) : VPN<Boolean>(callback)

    /**
     * value pairs a set of strings with a SettingResource, while CMD_GET_SETTING_RESOURCE takes a
     * SettingResource and answers with a Set<String>.
     */
    class CMD_SET_SETTING_RESOURCE(
        val value: Pair<Set<String>, SettingResource>,
        val callback: ((EvroVioResponse<Unit, VpnError>) -> Unit)
    ) : VPN<Unit>(callback)

    class CMD_GET_SETTING_RESOURCE(
        val value: SettingResource,
        val callback: ((EvroVioResponse<Set<String>, VpnError>) -> Unit)
    ) : VPN<Set<String>>(callback)

    /**
     * The success type is nullable, so a successful response may carry null instead of a
     * RemainingTraffic.
     */
    class CMD_GET_REMAINING_TRAFFIC(
        val callback: ((EvroVioResponse<RemainingTraffic?, VpnError>) -> Unit)
    ) : VPN<RemainingTraffic?>(callback)

    class CMD_CURRENT_VPN_PROVIDER(
        val callback: ((EvroVioResponse<VpnProvider, VpnError>) -> Unit)
    ) : VPN<VpnProvider>(callback)

    /**
     * The command keeps a reference to the Activity for as long as the command object is held.
     */
    class CMD_REQUEST_VPN_PERMISSION(
        val activity: Activity,
        val callback: ((EvroVioResponse<Unit, VpnError>) -> Unit)
    ) : VPN<Unit>(callback)

    class CMD_PROFILE_INSTALLED(
        val callback: ((EvroVioResponse<Boolean, VpnError>) -> Unit)
    ) : VPN<Boolean>(callback)

    class CMD_REFRESH_STATISTICS(
        val callback: ((EvroVioResponse<Unit, VpnError>) -> Unit)
    ) : VPN<Unit>(callback)

    class EVT_DM_UPDATE(val adsBlocked: Long, val trackersBlocked: Long) : Events()

    class EVT_STATE_CHANGED(val newState: VpnState) : Events()

    class EVT_TRAFFIC_UPDATED(
        val download: Long,
        val upload: Long
    ) : Events()

    class EVT_PROVIDER_CHANGED : Events()

    class EVT_NOTIFICATION_UPDATE(
        val status: NotificationStatus
    ) : Events()

    /**
     * limit is nullable, so this event can be sent without a limit value.
     */
    class EVT_TRAFFIC_LIMIT(val limit: Long?) : Events()

    class EVT_DOMAIN_SCANNED(val domain: String, val type: ResourceType) : Events()

    /**
     * AutoConnectReason is open, so reasons beyond the three nested ones can exist. AlwaysOn is a
     * single object without data, while UnsecureWifi carries an SSID string and AutoStarter
     * carries an action string.
     */
    class EVT_CONNECTION_TRIGGER(val reason: AutoConnectReason) : Events() {
        open class AutoConnectReason {
            object AlwaysOn : AutoConnectReason()
            class UnsecureWifi(val WiFiSSID: String) : AutoConnectReason()
            class AutoStarter(val action: String) : AutoConnectReason()
        }
    }

    class EVT_ON_ERROR(val error: VpnError) : Events()
}
