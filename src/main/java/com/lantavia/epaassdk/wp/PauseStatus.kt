/*
 * Closed two-state result, PAUSED or RESUMED, allowing exhaustive when matching.
 */
package com.lantavia.epaassdk.wp

sealed class PauseStatus {
    object PAUSED : PauseStatus()
    object RESUMED : PauseStatus()
}
