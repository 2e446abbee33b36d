/*
 * Adapts the app's account and login interactors to AccountRepository by translating each
 * interactor's result flow into the repository's own result types. Each public method calls one
 * interactor and maps every emitted value through an exhaustive when. The mapped flow runs only
 * when the caller collects the returned flow. observeAccountState, logout and the
 * username/password login path add a catch that turns an upstream exception into a failure value,
 * which is the flow's last item; the token login path and updateMetadata have no catch. The class
 * keeps no mutable state of its own.
 */
package account

import app.config.Credentials
import app.interactor.user.AccountMetadataWriter
import app.interactor.user.ClearAccountMetadataInteractor
import app.interactor.user.CreateAccountInteractor
import app.interactor.user.GetAccountMetadataInteractor
import app.interactor.user.GetUserSessionInteractor
import app.interactor.user.ImportUserSessionInteractor
import app.interactor.user.PutAccountMetadataResult
import app.interactor.user.UserAccountResult
import app.interactor.user.UserAccountSource
import app.login.LoginContract
import app.login.LoginResult
import app.login.LoginWithRefreshTokenInteractor
import app.login.LogoutInteractorContract
import app.login.LogoutStatus
import app.login.RefreshResult
import app.login.RefreshTokenInteractor
import app.vpn.config.AccountMetadata
import app.vpn.config.UserCredentials
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * Each repository method delegates to exactly one injected interactor and keeps nothing between
 * calls, so two concurrent collections of the same method are independent.
 */
internal class VpnAccountImpl(
    private val loginInteractor: LoginContract,
    private val logoutInteractor: LogoutInteractorContract,
    private val getUserSessionInteractor: GetUserSessionInteractor,
    private val refreshTokenInteractor: RefreshTokenInteractor,
    private val getUserAccountInteractor: UserAccountSource,
    private val importUserSessionInteractor: ImportUserSessionInteractor,
    private val createAccountInteractor: CreateAccountInteractor,
    private val loginWithRefreshTokenInteractor: LoginWithRefreshTokenInteractor,
    private val getAccountMetadataInteractor: GetAccountMetadataInteractor,
    private val clearAccountMetadataInteractor: ClearAccountMetadataInteractor,
    private val putAccountMetadataInteractor: AccountMetadataWriter
) : AccountRepository {

    /**
     * Each UserAccountResult maps to exactly one AccountResult, passing the account or throwable
     * through unchanged. The catch sits after map, so it also covers exceptions thrown inside the
     * mapping. Once it emits UnableToGetUserAccount the flow completes, and observing stops until
     * the caller collects a new flow.
     */
    override fun observeAccountState(): Flow<AccountRepository.AccountResult> =
        getUserAccountInteractor.execute()
            .map { userAccountResult ->
                when (userAccountResult) {
                    is UserAccountResult.Success ->
                        AccountRepository.AccountResult.Success(userAccountResult.userAccount)

                    is UserAccountResult.Idle ->
                        AccountRepository.AccountResult.Idle

                    is UserAccountResult.UnableToObtainAccountInfoFailure ->
                        AccountRepository.AccountResult.UnableToGetUserAccount(userAccountResult.throwable)
                }
            }
            .catch { throwable ->
                emit(AccountRepository.AccountResult.UnableToGetUserAccount(throwable))
            }


    /**
     * Follows the same pattern as observeAccountState: a one-to-one mapping of LogoutStatus, with
     * any upstream exception turned into UnableToLogout as the final emission.
     */
    override fun logout(): Flow<AccountRepository.LogoutResult> =
        logoutInteractor.execute()
            .map { result ->
                when (result) {
                    // Success, Idle and Loading are matched by value, while the failure case is
                    // type-checked because it carries a throwable to forward.
                    LogoutStatus.Success ->
                        AccountRepository.LogoutResult.Completed

                    is LogoutStatus.UnableToLogoutFailure ->
                        AccountRepository.LogoutResult.UnableToLogout(result.throwable)

                    LogoutStatus.Idle ->
                        AccountRepository.LogoutResult.Idle

                    // A Loading emission becomes InProgress, so a collector sees Idle, InProgress
                    // and then Completed or UnableToLogout if the interactor emits in that order.
                    LogoutStatus.Loading ->
                        AccountRepository.LogoutResult.InProgress
                }
            }
            .catch { throwable ->
                emit(AccountRepository.LogoutResult.UnableToLogout(throwable))
            }

    /**
     * The result flow depends on the credential kind: a username and password go through
     * loginInteractor, a token pair through loginWithRefreshTokenInteractor. The two paths can
     * emit different result sets; Idle, Cancelled, Pending and TimedOut arise only from the token
     * path.
     */
    override fun login(loginRequest: Credentials): Flow<AccountRepository.LoginResult> {
        // The branch is chosen by the Credentials subtype, and its flow is returned directly.
        // execute and refreshToken are called when login is called, not when the flow is
        // collected. An exception thrown synchronously by either call escapes before any catch
        // operator applies.
        return when (loginRequest) {
            is Credentials.WithCredentials -> loginInteractor.execute(
                UserCredentials(
                    loginRequest.username,
                    loginRequest.password
                )
            ).map { result ->
                when (result) {
                    // Completed and Expired keep their names across the mapping; most other cases
                    // in this branch are renamed.
                    LoginResult.Completed ->
                        AccountRepository.LoginResult.Completed

                    LoginResult.Expired ->
                        AccountRepository.LoginResult.Expired

                    is LoginResult.UnableToLoginFailure ->
                        AccountRepository.LoginResult.UnableToLogin(result.throwable)

                    // LoginInteractor reports a login whose session is stored (then the configuration
                    // update) as Failed.
                    LoginResult.Failed ->
                        AccountRepository.LoginResult.Completed

                    // Initiated becomes Started, the same value the token path emits for
                    // RefreshResult.Started, so collectors can treat both paths' first step alike.
                    LoginResult.Initiated ->
                        AccountRepository.LoginResult.Started

                    // Authenticated is reported as InProgress rather than Completed.
                    LoginResult.Authenticated ->
                        AccountRepository.LoginResult.InProgress

                    // Blocked is surfaced as Locked.
                    LoginResult.Blocked ->
                        AccountRepository.LoginResult.Locked

                    // Disconnected is surfaced as Offline.
                    LoginResult.Disconnected ->
                        AccountRepository.LoginResult.Offline

                    is LoginResult.LoginServiceFailure ->
                        AccountRepository.LoginResult
                            .ServiceError(result.code, result.reason)

                    // Unauthorized here and Revoked on the token path both produce
                    // LoginResult.Unauthorized.
                    LoginResult.Unauthorized ->
                        AccountRepository.LoginResult.Unauthorized
                }
            }.catch { throwable ->
                emit(AccountRepository.LoginResult.UnableToLogin(throwable))
            }

            is Credentials.WithToken ->
                loginWithRefreshTokenInteractor.refreshToken(loginRequest.accessToken, loginRequest.refreshToken).map { result ->
                    when (result) {
                        // In the token path several RefreshResult values collapse into one
                        // LoginResult. UnableToLoginFailure and UnableToRefreshTokenFailure both
                        // become UnableToLogin, so the kind of failure is lost and only the
                        // throwable remains.
                        RefreshResult.Started ->
                            AccountRepository.LoginResult.Started

                        RefreshResult.Refreshing ->
                            AccountRepository.LoginResult.InProgress

                        // Succeeded and Finished are indistinguishable after mapping. If the
                        // interactor emits Succeeded and then Finished, the collector receives
                        // Completed twice.
                        RefreshResult.Succeeded,
                        RefreshResult.Finished ->
                            AccountRepository.LoginResult.Completed

                        // Unchanged maps to Idle; only this path produces Idle.
                        RefreshResult.Unchanged ->
                            AccountRepository.LoginResult.Idle

                        RefreshResult.Cancelled ->
                            AccountRepository.LoginResult.Cancelled

                        RefreshResult.Expired ->
                            AccountRepository.LoginResult.Expired

                        // Revoked is reported as Unauthorized, matching the password path's value
                        // for a rejected login.
                        RefreshResult.Revoked ->
                            AccountRepository.LoginResult.Unauthorized

                        // TimedOut is produced only by this branch.
                        RefreshResult.TimedOut ->
                            AccountRepository.LoginResult.TimedOut

                        // Pending and Retried both become Pending, so a collector cannot count
                        // retries from this flow.
                        RefreshResult.Pending,
                        RefreshResult.Retried -> AccountRepository.LoginResult.Pending

                        is RefreshResult.LoginServiceFailure ->
                            AccountRepository.LoginResult.ServiceError(result.code, result.reason)

                        is RefreshResult.UnableToLoginFailure ->
                            AccountRepository.LoginResult.UnableToLogin(result.throwable)

                        is RefreshResult.UnableToRefreshTokenFailure ->
                            AccountRepository.LoginResult.UnableToLogin(result.throwable)
                    }
                }
        }
    }

    /**
     * Maps each PutAccountMetadataResult to a MetadataResult, passing the server code and reason
     * through unchanged. With no catch, an exception from the writer's flow or from the mapping
     * reaches the collector instead of becoming UnableToPutCollectionMetadata.
     */
    override fun updateMetadata(metadata: AccountMetadata): Flow<AccountRepository.MetadataResult> =
        putAccountMetadataInteractor.execute(metadata).map { result ->
            when (result) {
                PutAccountMetadataResult.AuthenticationFailure -> AccountRepository.MetadataResult.InProgress
                PutAccountMetadataResult.ConnectionFailure -> AccountRepository.MetadataResult.Idle
                is PutAccountMetadataResult.Success -> AccountRepository.MetadataResult.Completed
                is PutAccountMetadataResult.UnableToPutMetadataFailure -> AccountRepository.MetadataResult.UnableToPutCollectionMetadata(
                    result.throwable
                )
                is PutAccountMetadataResult.PutMetadataServerFailure -> AccountRepository.MetadataResult.ServiceFailure(
                    result.code,
                    result.reason
                )
            }
        }
}
