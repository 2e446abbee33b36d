/*
 * Lists the two VPN providers the SDK can choose between.
 */
package com.lantavia.epaassdk.vpn

enum class VpnProvider {
    Pango,
    Wl
}
