/*
 * Result of an alive check; lastResponse pairs a status code with error text.
 */
package app.circuitbreaker

data class IsServiceAliveResponse(
    val isServiceAlive: Boolean,
    val lastResponse: Pair<Int?, String?>?,
)
