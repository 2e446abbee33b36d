/*
 * Lists the seven states a VPN connection can report.
 */
package com.lantavia.epaassdk.vpn

enum class VpnState {
    CONNECTED,
    CONNECTING,
    DISCONNECTING,
    IDLE,
    PAUSED,
    UNKNOWN,
    ERROR
}
