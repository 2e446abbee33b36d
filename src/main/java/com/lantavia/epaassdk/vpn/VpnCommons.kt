package com.lantavia.epaassdk.vpn

/**
 * @suppress
 */
fun VpnState.isConnected(): Boolean = this == VpnState.PAUSED || this == VpnState.CONNECTED

/**
 * @suppress
 */
fun VpnState.isConnecting(): Boolean = this == VpnState.CONNECTING

/**
 * @suppress
 */
fun VpnState.isDisconnecting(): Boolean = this == VpnState.DISCONNECTING

/**
 * @suppress
 */
fun VpnState.isIdle(): Boolean = this == VpnState.IDLE || this == VpnState.UNKNOWN || this == VpnState.ERROR

/**
 * @suppress
 */
fun VpnState.isPaused(): Boolean = this == VpnState.PAUSED
