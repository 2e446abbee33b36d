/*
 * Implements ClearAccountMetadataInteractor, with an account service, the session repository and a
 * token refresher supplied through the constructor.
 */
package app.interactor.user

import app.account.TokenRefresher
import app.repository.ActiveUserSessionRepository
import vpn.api.AccountService

class LogoutInteractor(
    private val accountGateway: AccountService,
    private val userSessionRepository: ActiveUserSessionRepository,
    private val refreshTokenDomainInteractor: TokenRefresher
) : ClearAccountMetadataInteractor {
}
