package app.vpn.model

import com.lantavia.epaassdk.vpn.VpnProvider

/**
 * The VPN provider the account is on, and whether the app cloud reports its migration.
 */
class ProviderInfo2(private val provider: VpnProvider, private val migrated: Boolean) {
    fun provider(): VpnProvider = provider
    fun migrationRequired(): Boolean = migrated
}
