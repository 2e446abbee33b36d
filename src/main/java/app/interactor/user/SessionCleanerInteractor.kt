/*
 * Implements GetUserSessionInteractor on top of the active user session repository passed to the
 * constructor.
 */
package app.interactor.user

import app.repository.ActiveUserSessionRepository

class SessionCleanerInteractor(
        private val userSessionRepository: ActiveUserSessionRepository
) : GetUserSessionInteractor {
}
