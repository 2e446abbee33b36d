/*
 * Wi-Fi network record; every field but the timestamp may be null.
 */
package com.lantavia.epaassdk.applock

data class TrustedWifi(
    val ssid: String?,
    val bssid: String?,
    val latitude: Double?,
    val longitude: Double?,
    val timestamp: Long
)
