package app.scan2

/**
 * The scan result under the name the remote scan worker uses for it.
 */
typealias ScanResultData = ScanResult2
