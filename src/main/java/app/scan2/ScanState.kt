/*
 * States a tracked file's cache entry moves through in the download scan tracker.
 */
package app.scan2

enum class ScanState {
    NEW_EVENT,
    NEW_EVENT_DIFFERENT_SIZE,
    SCAN_IN_PROGRESS,
    SCAN_FINISHED
}
