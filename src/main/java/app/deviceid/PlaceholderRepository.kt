package app.deviceid

import app.repository.SessionRepository

/**
 * An empty [SessionRepository] implementation.
 */
class PlaceholderRepository : SessionRepository
