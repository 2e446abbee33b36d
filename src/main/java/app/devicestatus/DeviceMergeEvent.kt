/*
 * Holds a device merge status string together with its HTTP response code.
 */
package app.devicestatus

data class DeviceMergeEvent(val status: String, val httpCode: Int)
