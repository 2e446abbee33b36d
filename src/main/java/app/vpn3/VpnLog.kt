package app.vpn3

/**
 * Represents a message that should be logged.
 */
interface VpnLog {
    /**
     * Moment the message was produced, in milliseconds.
     */
    val timeMillis: Long
    val message: String
}
