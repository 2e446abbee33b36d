package com.velvivia.vpnsdk.data

/**
 * State of the VPN account as stored with the session.
 */
enum class AccountState {
    UNKNOWN,
    ACTIVE,
    CAP_REACHED,
    SUSPENDED,
    CLOSED,
    PENDING,
    PAUSED
}
