/*
 * Payload of EVT_ALERT; packageName is nullable and the other fields default to zero.
 */
package com.lantavia.epaassdk.pelridor

data class PelriDorAlert(
    val packageName: String?,
    val code: Int = 0,
    val type: Int = 0,
    val timestamp: Long = 0
)
