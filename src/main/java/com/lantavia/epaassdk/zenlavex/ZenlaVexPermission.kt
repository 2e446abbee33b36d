/*
 * Values returned by SCAM_ALERT.CMD_GET_MISSING_PERMISSIONS.
 */
package com.lantavia.epaassdk.zenlavex

enum class ZenlaVexPermission {
    SMS,
    NOTIFICATION_ACCESS
}
