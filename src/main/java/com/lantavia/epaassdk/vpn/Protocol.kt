package com.lantavia.epaassdk.vpn

/**
 * The supported protocols
 */
enum class Protocol {
    /**
     * Hydra protocol
     *
     */
    Hydra,
    /**
     * OpenVPN TCP protocol
     */
    OpenVPN_TCP,
    /**
     * OpenVPN UDP protocol
     */
    OpenVPN_UDP,
    /**
     * WireGuard protocol
     */
    Wireguard,
    /**
     * IKEv2 protocol
     */
    IKEv2,
}
