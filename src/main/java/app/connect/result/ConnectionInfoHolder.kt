/*
 * Implements NetworkState around a ConnectionInfoRepository and adds no members of its own;
 * NetworkStateImpl is an alias for it.
 */
package app.connect.result

import app.repository.ConnectionInfoRepository

class ConnectionInfoHolder(
    private val connectionInfoRepository: ConnectionInfoRepository
) : NetworkState {

}

typealias NetworkStateImpl = ConnectionInfoHolder
