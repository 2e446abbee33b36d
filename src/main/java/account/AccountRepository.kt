/*
 * Defines the contract for account operations: observing the current account, logging in and out,
 * and updating account metadata. Each call yields a stream of states from a sealed hierarchy, so a
 * caller can handle every outcome with an exhaustive when and may see progress states before a
 * final one.
 */
package account

import kotlinx.coroutines.flow.Flow
import app.config.Credentials
import app.vpn.config.AccountMetadata
import app.vpn.config.UserAccount

/**
 * Each operation returns a Flow of results instead of throwing. Failures arrive as result
 * values.
 */
interface AccountRepository {

    /**
     * Account lookup has no progress state: it either holds the UserAccount or a failure whose
     * cause may be null.
     */
    sealed class AccountResult {
        object Idle : AccountResult()
        data class Success(val accountInfo: UserAccount) : AccountResult()
        data class UnableToGetUserAccount(val throwable: Throwable?) : AccountResult()
    }

    sealed class LogoutResult {
        object Idle : LogoutResult()
        object InProgress : LogoutResult()
        object Completed : LogoutResult()
        data class UnableToLogout(val throwable: Throwable?) : LogoutResult()
    }

    sealed class LoginResult {
        object Idle : LoginResult()
        object InProgress : LoginResult()
        object Cancelled : LoginResult()
        object TimedOut : LoginResult()
        object Offline : LoginResult()
        object Pending : LoginResult()
        object Started : LoginResult()
        object Completed : LoginResult()
        object Expired : LoginResult()
        object Locked : LoginResult()
        object Unauthorized : LoginResult()
        /**
         * ServiceError, like the metadata ServiceFailure, carries a numeric service code with an
         * optional reason, unlike the Unable variants, which wrap a possibly absent Throwable.
         */
        data class ServiceError(val code: Int, val reason: String?) : LoginResult()
        object Unverified : LoginResult()
        object Reset : LoginResult()
        data class UnableToLogin(val throwable: Throwable?) : LoginResult()
        object Dismissed : LoginResult()
    }

    sealed class MetadataResult {
        object Idle : MetadataResult()
        object InProgress : MetadataResult()
        data class ServiceFailure(val code: Int, val reason: String?) : MetadataResult()
        object Completed : MetadataResult()
        data class UnableToPutCollectionMetadata(val throwable: Throwable?) : MetadataResult()
    }

    fun observeAccountState(): Flow<AccountResult>

    fun logout(): Flow<LogoutResult>

    fun login(loginRequest: Credentials): Flow<LoginResult>

    fun updateMetadata(metadata: AccountMetadata): Flow<MetadataResult>
}
