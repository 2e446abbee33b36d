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
import app.login.LoginInteractor
import app.login.LoginWithRefreshTokenInteractor
import app.login.LoginWithRefreshTokenInteractor.Result
import app.login.LogoutInteractor
import app.login.RefreshTokenInteractor
import app.vpn.config.AccountMetadata
import app.vpn.config.UserCredentials
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * Adapts the user and login interactors to AccountRepository by mapping each interactor result
 * type onto the matching repository result. Every when is exhaustive over a sealed result, so a
 * new interactor case fails compilation here until it is mapped.
 */
internal class VpnAccountImpl(
    private val loginInteractor: LoginInteractor,
    private val logoutInteractor: LogoutInteractor,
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
     * Each UserAccountResult from the observed source becomes one AccountResult; Idle passes
     * through unchanged.
     */
    override fun getAccountInfo(): Flow<AccountRepository.AccountResult> =
        getUserAccountInteractor.observe()
            .map { userAccountResult ->
                when (userAccountResult) {
                    is UserAccountResult.Success ->
                        AccountRepository.AccountResult.Success(userAccountResult.userAccount)

                    is UserAccountResult.Idle ->
                        AccountRepository.AccountResult.Idle

                    is UserAccountResult.Failure ->
                        AccountRepository.AccountResult.GetAccountFailure(userAccountResult.throwable)
                }
            }
            .catch { throwable ->
                emit(AccountRepository.AccountResult.GetAccountFailure(throwable))
            }


    /**
     * Idle and InProgress are forwarded, so collectors see intermediate states as well as
     * Completed or LogoutFailure.
     */
    override fun logout(): Flow<AccountRepository.LogoutResult> =
        logoutInteractor()
            .map { result ->
                when (result) {
                    LogoutInteractor.Result.Completed ->
                        AccountRepository.LogoutResult.Completed

                    is LogoutInteractor.Result.Failure ->
                        AccountRepository.LogoutResult.LogoutFailure(result.throwable)

                    LogoutInteractor.Result.Idle ->
                        AccountRepository.LogoutResult.Idle

                    LogoutInteractor.Result.InProgress ->
                        AccountRepository.LogoutResult.InProgress
                }
            }
            .catch { throwable ->
                emit(AccountRepository.LogoutResult.LogoutFailure(throwable))
            }

    /**
     * The result flow depends on the credential kind: a username and password go through
     * loginInteractor, a token pair through loginWithRefreshTokenInteractor. The two paths can
     * emit different result sets; Idle, Cancelled, Offline, Pending, Dismissed and Started arise
     * only from the token path.
     */
    override fun login(loginRequest: Credentials): Flow<AccountRepository.LoginResult> {
        // username and password are wrapped in UserCredentials in that order.
        return when (loginRequest) {
            is Credentials.WithCredentials -> loginInteractor(
                UserCredentials(
                    loginRequest.username,
                    loginRequest.password
                )
            ).map { result ->
                when (result) {
                    LoginInteractor.Result.Completed ->
                        AccountRepository.LoginResult.Completed

                    LoginInteractor.Result.Expired ->
                        AccountRepository.LoginResult.Expired

                    is LoginInteractor.Result.LoginFailure ->
                        AccountRepository.LoginResult.LoginFailure(result.throwable)

                    LoginInteractor.Result.InProgress ->
                        AccountRepository.LoginResult.InProgress

                    LoginInteractor.Result.Locked ->
                        AccountRepository.LoginResult.Locked

                    LoginInteractor.Result.Reset ->
                        AccountRepository.LoginResult.Reset

                    is LoginInteractor.Result.ServiceError ->
                        AccountRepository.LoginResult
                            .ServiceError(result.code, result.reason)

                    LoginInteractor.Result.TimedOut ->
                        AccountRepository.LoginResult.TimedOut

                    LoginInteractor.Result.Unauthorized ->
                        AccountRepository.LoginResult.Unauthorized

                    LoginInteractor.Result.Unverified ->
                        AccountRepository.LoginResult.Unverified
                }
            }.catch { throwable ->
                emit(AccountRepository.LoginResult.LoginFailure(throwable))
            }

            is Credentials.WithToken ->
                loginWithRefreshTokenInteractor(loginRequest.accessToken, loginRequest.refreshToken).map { result ->
                    when (result) {
                        Result.Idle ->
                            AccountRepository.LoginResult.Idle

                        Result.Cancelled ->
                            AccountRepository.LoginResult.Cancelled

                        Result.Completed ->
                            AccountRepository.LoginResult.Completed

                        is Result.LoginFailure ->
                            AccountRepository.LoginResult.LoginFailure(result.throwable)

                        Result.Locked ->
                            AccountRepository.LoginResult.Locked

                        Result.Offline ->
                            AccountRepository.LoginResult.Offline

                        Result.Pending ->
                            AccountRepository.LoginResult.Pending

                        Result.Reset ->
                            AccountRepository.LoginResult.Reset

                        is Result.Dismissed ->
                            AccountRepository.LoginResult.Dismissed

                        // Retrying is folded into Pending, so callers cannot tell a retry from a
                        // first pending attempt.
                        Result.Retrying -> AccountRepository.LoginResult.Pending

                        is Result.ServiceError ->
                            AccountRepository.LoginResult.ServiceError(result.code, result.reason)

                        Result.Started -> AccountRepository.LoginResult.Started

                        Result.Unauthorized -> AccountRepository.LoginResult.Unauthorized

                        Result.Unverified -> AccountRepository.LoginResult.Unverified
                    }
                }
        }
    }

    /**
     * Each PutAccountMetadataResult becomes one MetadataResult. Only server failures keep their
     * code and reason, and only UnableToPutMetadataFailure keeps its throwable. This flow has no
     * catch, so exceptions reach the collector.
     */
    override fun putCollectionMetadata(metadata: AccountMetadata): Flow<AccountRepository.MetadataResult> =
        putAccountMetadataInteractor.putAccountMetadata(metadata).map { result ->
            when (result) {
                // AuthenticationFailure and ConnectionFailure are reported as InProgress and Idle,
                // not as failures, so callers get no error value for them.
                PutAccountMetadataResult.AuthenticationFailure -> AccountRepository.MetadataResult.InProgress
                PutAccountMetadataResult.ConnectionFailure -> AccountRepository.MetadataResult.Idle
                is PutAccountMetadataResult.Success -> AccountRepository.MetadataResult.Completed
                is PutAccountMetadataResult.UnableToPutMetadataFailure -> AccountRepository.MetadataResult.MetadataFailure(
                    result.throwable
                )
                is PutAccountMetadataResult.PutMetadataServerFailure -> AccountRepository.MetadataResult.ServiceFailure(
                    result.code,
                    result.reason
                )
            }
        }
}
