/*
 * Implements RefreshTokenInteractor, keeping the supplied TokenRefresher and UpdateResultSource in
 * private fields under shorter names.
 */
package app.login

import app.account.UpdateResultSource

internal class SessionRefresher(
    refreshTokenDomainInteractor: app.account.TokenRefresher,
    updateExternalConfigurationDomainContract: UpdateResultSource
) : RefreshTokenInteractor {

    private val refreshTokenInteractor: app.account.TokenRefresher = refreshTokenDomainInteractor
    private val updateConfigContract: UpdateResultSource = updateExternalConfigurationDomainContract

}
