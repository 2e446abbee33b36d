package app.repository

/**
 * Marker type of the session store bound where no session is kept.
 */
interface SessionRepository
