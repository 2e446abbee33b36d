/*
 * Names the permissions CMD_GET_MISSING_PERMISSIONS can report; ACCESSIBILITY is the only one.
 */
package com.lantavia.epaassdk.pelridor

enum class MandatoryPermissions {
    ACCESSIBILITY
}
