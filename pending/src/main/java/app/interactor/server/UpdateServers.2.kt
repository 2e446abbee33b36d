package app.interactor.server

import kotlinx.coroutines.flow.Flow

/**
 * Fetches servers into the local [repository.ConnectionStore].
 *
 * Emits [UpdateServersResult] values so callers can react to the outcome,
 * refreshing the access token before the servers are fetched.
 */
interface UpdateServers {
    /**
     * The returned flow is cold, so nothing is fetched until it is collected, and each collection
     * refreshes the token again.
     */
    fun execute(): Flow<UpdateServersResult>
}
