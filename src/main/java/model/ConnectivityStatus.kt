package model

/**
 * Whether the user granted the kill switch's VPN permission, as the permission store keeps it.
 */
data class ConnectivityStatus(val granted: Boolean)
