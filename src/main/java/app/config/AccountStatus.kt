package app.config

/**
 * Account statuses of the VPN API: each type pairs the status code the API sends with its name.
 */
enum class AccountStatus(val type: Pair<Int, String>) {
    UNKNOWN(Pair(0, "unknown")),
    ACTIVE(Pair(1, "active")),
    CAP_REACHED(Pair(2, "cap_reached")),
    SUSPENDED(Pair(3, "suspended")),
    CLOSED(Pair(4, "closed")),
    PENDING(Pair(5, "pending")),
    PAUSED(Pair(6, "paused"))
}
