package app.interactor.server

import kotlinx.coroutines.flow.Flow

/**
 * Interface describing an interactor responsible to update servers.
 */
interface UpdateServers {
    /**
     * Returns an [UpdateServersResult] flow describing the current server's update status.
     */
    fun execute(): Flow<UpdateServersResult>
}
