/*
 * Permission kinds the app lock code can report as missing.
 */
package com.lantavia.epaassdk.applock

enum class MissingPermissions {
    USAGE_ACCESS, DRAW_OVER_OTHER_APPS, LOCATION, CAMERA
}
