package app.interactor.server

import app.vpn.config.Location2

/**
 * Class describing possible results when trying to find servers.
 */
sealed class FindServersResult {
    /**
     * Represent the result when servers were found.
     */
    data class Success(val servers: List<Location2.Server>) : FindServersResult()

    /**
     * Represent the result when no servers were found.
     */
    object NoServers : FindServersResult()

    /**
     * Represent the result when finding servers failed.
     *
     * @param throwable an optional throwable describing the underlying reason.
     */
    data class UnableToFindServersFailure(val throwable: Throwable?) : FindServersResult()
}
