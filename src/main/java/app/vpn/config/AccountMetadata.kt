package app.vpn.config

/**
 * The account's custom metadata on the VPN API: a flat string-to-string map.
 */
data class AccountMetadata(val values: Map<String, String>)
