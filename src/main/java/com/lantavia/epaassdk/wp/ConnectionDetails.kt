/*
 * Value pairing an IP string with a Long timestamp; equality compares both.
 */
package com.lantavia.epaassdk.wp

data class ConnectionDetails(val ip: String, val timestamp: Long)
