/*
 * Callback contract for connection open and close times and an IP's app name.
 */
package com.lantavia.epaassdk.wp

interface IOpenCloseTrafficObserver {
    fun connectionOpen(ip: String, timestamp: Long)
    fun connectionClosed(ip: String, timestamp: Long)
    fun runningAppName(ip: String, appName: String)
}
