/*
 * Implements ProtocolState around a SessionRepository and adds no members of its own;
 * ProtocolStateImpl is an alias for it.
 */
package app.connect.result

import app.repository.SessionRepository

class OpenVpnPortsHolder(
    private val openVpnPortsRepository: SessionRepository
) : ProtocolState {

}

typealias ProtocolStateImpl = OpenVpnPortsHolder
