package app.vpn.config

/**
 * The device's unique id as the VPN API knows it (a name-based UUID made once and stored).
 */
data class DeviceUniqueId(val value: String) {
    /** The same id, under the name the stored message uses. */
    val uniqueId: String get() = value
}
