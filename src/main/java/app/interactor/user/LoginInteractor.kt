/*
 * Declares what an ImportUserSessionInteractor works with: two credential stores, the session
 * repository, server-list and connection stores, a login domain interactor and API configuration.
 */
package app.interactor.user

import app.account.LoginDomainInteractor
import app.repository.ApiConfigurationRepository
import app.repository.ConnectionStore
import app.repository.ActiveUserSessionRepository
import app.repository.CredentialsRepository
import vpn.api.ServerListService

/**
 * Both credential parameters are CredentialsRepository, so only argument position separates the
 * current store from the legacy one when this class is built.
 */
class LoginInteractor(
    private val userCredentialsRepository: CredentialsRepository,
    private val legacyCredentialsRepository: CredentialsRepository,
    private val userSessionRepository: ActiveUserSessionRepository,
    private val serversGateway: ServerListService,
    private val locationsRepository: ConnectionStore,
    private val loginDomainInteractor: LoginDomainInteractor,
    private val apiConfigurationRepository: ApiConfigurationRepository
) : ImportUserSessionInteractor {
}
