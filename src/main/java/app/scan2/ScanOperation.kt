/*
 * The two request kinds that handleOperation dispatches: a file event, or a scanner state report.
 */
package app.scan2

enum class ScanOperation {
    ADD_ELEMENT,
    UPDATE_ELEMENT_STATE
}
