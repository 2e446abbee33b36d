/*
 * Five enum constants, each naming one reason credentials count as wrong.
 */
package com.lantavia.epaassdk.cloudcomm

enum class WrongCredentialsReason {
    LOGOUT,
    DEVICE_REMOVED,
    INVALIDATE_MANY,
    EULA_BROKEN,
    ACCOUNT_DELETED
}
