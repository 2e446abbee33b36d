/*
 * Pairs the scan completed event constant with its eventName string.
 */
package app.platform

enum class ScanEvent(val eventName: String) {
    EVT_ON_SCAN_COMPLETED("EVT_ON_SCAN_COMPLETED");
}
