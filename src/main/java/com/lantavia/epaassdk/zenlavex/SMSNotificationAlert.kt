/*
 * Holds a package name and emit time; equality compares both.
 */
package com.lantavia.epaassdk.zenlavex

data class SMSNotificationAlert(val packageName: String, val emitTime: Long) {


}
