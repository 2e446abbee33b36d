package com.lantavia.epaassdk.belbedex

/**
 * Permissions that chat protection cannot work without.
 */
enum class MandatoryPermissions {
    /* Accessibility permission, required for chat protection. */
    ACCESSIBILITY
}
