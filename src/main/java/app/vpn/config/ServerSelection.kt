/*
 * Two-state choice between manual and automatic server selection, carrying no data.
 */
package app.vpn.config

sealed class ServerSelection {
    object ManualSelection : ServerSelection()
    object AutomaticSelection : ServerSelection()
}
