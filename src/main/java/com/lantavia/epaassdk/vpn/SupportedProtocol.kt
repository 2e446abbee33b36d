package com.lantavia.epaassdk.vpn

/**
 * The supported protocol
 * @property protocol The protocol
 * @property limitedFunctionality The limited functionality flag
 */
data class SupportedProtocol(val protocol: Protocol, val limitedFunctionality: Boolean)
