/*
 * Mutable cache entry for a tracked file: its last recorded size, last event time and scan state.
 */
package app.scan2

internal data class ApkMetadata(
    private val filePath: String,
    var size: Long,
    var lastEventTimestamp: Long,
    var state: ScanState
)
