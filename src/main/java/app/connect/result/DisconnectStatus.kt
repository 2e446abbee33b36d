/*
 * Outcome of a disconnect: success, or failure with an optional cause.
 */
package app.connect.result

sealed class DisconnectStatus {

    object Disconnected : DisconnectStatus()
    data class UnableToDisconnectFailure(val throwable: Throwable?=null) : DisconnectStatus()

}
