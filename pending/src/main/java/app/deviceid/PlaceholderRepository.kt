package app.deviceid

import app.vpn.repository.SessionRepository

/**
 * An empty [SessionRepository] implementation.
 */
class PlaceholderRepository : SessionRepository
