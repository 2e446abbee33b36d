/*
 * Sends account metadata to the account service using the current session's access token and emits
 * at most one PutAccountMetadataResult. The inner flow reads the session, calls the gateway and
 * converts its first answer. A failure first goes to a token-refresh retry policy and, if it still
 * escapes, is mapped to a typed failure result.
 */
package app.interactor.user

import app.account.TokenRefresher
import app.repository.ActiveUserSessionRepository
import app.vpn.config.AccountMetadata
import app.vpn.config.AuthState
import auth.refresh.RefreshOnFailureSuspend
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.retryWhen
import vpn.api.AccountService

class PutAccountMetadataInteractor(
    private val accountGateway: AccountService,
    private val userSessionRepository: ActiveUserSessionRepository,
    private val refreshTokenDomainInteractor: TokenRefresher
) : AccountMetadataWriter {
    /**
     * retryWhen passes each failure to RefreshOnFailureSuspend with the token refresher, which
     * decides whether the whole block runs again from the session read. Whatever escapes is
     * mapped: ErrorResponse2 gives a server failure with its code and reason, AccountApiError
     * gives ConnectionFailure, DeviceApiError gives AuthenticationFailure, and any other throwable
     * is wrapped in UnableToPutMetadataFailure.
     */
    override fun execute(accountMetadata: AccountMetadata): Flow<PutAccountMetadataResult> =
        flow {
            // Only the first session value is read; if none is emitted or it is null, the flow
            // completes without emitting a result.
            val authMetadata =
                userSessionRepository.get().firstOrNull() as AuthState.ActiveSession?
                    ?: return@flow

            // Only the gateway's first value is used: Unit becomes Success, anything else becomes
            // a failure with no cause, and an empty gateway flow ends with no result.
            emit(
                accountGateway.applyAccountMetadata(authMetadata.accessToken, accountMetadata)
                    .map { result ->
                        if (result == Unit) PutAccountMetadataResult.Success else PutAccountMetadataResult.UnableToPutMetadataFailure()
                    }
                    .firstOrNull()
                    ?: return@flow
            )
        }
            .retryWhen(RefreshOnFailureSuspend(refreshTokenDomainInteractor))
            .catch { throwable ->
                emit(
                    when (throwable) {
                        is AccountService.ErrorResponse2 -> PutAccountMetadataResult.PutMetadataServerFailure(
                            code = throwable.code,
                            reason = throwable.reason
                        )
                        is AccountService.AccountApiError -> PutAccountMetadataResult.ConnectionFailure
                        is AccountService.DeviceApiError -> PutAccountMetadataResult.AuthenticationFailure
                        else -> PutAccountMetadataResult.UnableToPutMetadataFailure(throwable)
                    }
                )
            }

}
