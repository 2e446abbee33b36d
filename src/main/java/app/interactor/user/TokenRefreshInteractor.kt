/*
 * Implements GetAccountMetadataInteractor, taking the account service, the session repository and
 * a token refresher as constructor dependencies.
 */
package app.interactor.user

import app.account.TokenRefresher
import app.repository.ActiveUserSessionRepository
import vpn.api.AccountService

class TokenRefreshInteractor(
        private val accountGateway: AccountService,
        private val userSessionRepository: ActiveUserSessionRepository,
        private val refreshTokenDomainInteractor: TokenRefresher
) : GetAccountMetadataInteractor {
}
