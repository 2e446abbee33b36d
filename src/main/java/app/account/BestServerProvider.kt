/*
 * Finds the best server for a location and protocol, streamed as BestServerResult states.
 */
package app.account

import app.vpn.config.Location2
import app.vpn.config.SessionState
import kotlinx.coroutines.flow.Flow

interface BestServerProvider {

    fun findBestServer(location: Location2, protocol: SessionState): Flow<BestServerResult>
}
