/*
 * Converts the active user session stream into user-account results: each session goes through
 * toUserAccounts, and a present account becomes Success.
 */
package app.interactor.user

import app.flow.toUserAccounts
import app.repository.ActiveUserSessionRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

class GetUserAccountInteractor(
        private val userSessionRepository: ActiveUserSessionRepository
): UserAccountSource {
    override fun execute(): Flow<UserAccountResult> {
        // Any exception thrown upstream is caught after the mapping, and the stream ends with one
        // UnableToObtainAccountInfoFailure that carries it.
        return userSessionRepository.get().toUserAccounts()
            .map { userAccount ->
                if (userAccount != null) {
                    UserAccountResult.Success(userAccount)
                } else {
                    // A null account counts as a normal state, not an error, so it maps to Idle.
                    UserAccountResult.Idle
                }
            }
            .catch { throwable ->
                emit(UserAccountResult.UnableToObtainAccountInfoFailure(throwable))
            }
    }
}
