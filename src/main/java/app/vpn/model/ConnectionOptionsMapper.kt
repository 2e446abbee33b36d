package app.vpn.model

import com.lantavia.epaassdk.vpn.ConnectionOptions

/**
 * The connection a subscription without the full VPN feature ("vpn_full") gets: the chosen
 * protocol to an automatically chosen location, without the kill switch, split tunnelling and the
 * blockers.
 */
internal fun toBasicConnectionOptions(options: ConnectionOptions): ConnectionOptions =
    ConnectionOptions(
        selectedProtocol = options.selectedProtocol,
        ignoreMigration = options.ignoreMigration
    )
