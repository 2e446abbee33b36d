package vpn.settings

/**
 * Build switches of the VPN provider migration. This build packages only the Wl provider
 * (CommandsHandler's flavor "wlOnly"), so no provider lookup or switch runs.
 */
object MigrationFlags {
    const val MIGRATION_ENABLED = false
}
