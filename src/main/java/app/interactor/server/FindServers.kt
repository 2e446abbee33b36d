package app.interactor.server

import kotlinx.coroutines.flow.Flow
import app.vpn.config.LocationFilter

/**
 * Interface describing an interactor responsible to find servers.
 */
interface FindServers {
    /**
     * Find servers according to the given [options].
     */
    fun execute(options: LocationFilter): Flow<FindServersResult>
}
