package com.lantavia.epaassdk.pelridor

/**
 * ENABLED is a separate value from RUNNING and NOT_RUNNING.
 */
enum class PelriDorServiceStatus {
    RUNNING,
    NOT_RUNNING,
    ENABLED
}
