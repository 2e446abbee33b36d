/*
 * States of a best-server lookup: loading, a chosen server, or a failure.
 */
package app.account

import app.vpn.config.Location2

sealed class BestServerResult {

    object Loading : BestServerResult()

    data class Success(val server: Location2.Server) : BestServerResult()

    /**
     * The cause is private, so callers can only see it through toString.
     */
    data class UnableToObtainBestServer(private val throwable: Throwable?) : BestServerResult() {
        override fun toString(): String {
            return "UnableToObtainBestServer(throwable=$throwable)"
        }
    }
}
