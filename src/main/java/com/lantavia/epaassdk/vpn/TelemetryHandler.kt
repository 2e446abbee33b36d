/*
 * Interface whose implementers receive telemetry as a map of string fields.
 */
package com.lantavia.epaassdk.vpn

interface TelemetryHandler {
    fun receiveTelemetry(fields: Map<String, String>)
}
