/*
 * Loads the stored active session, fetches fresh account info with its access token, and saves a
 * copy of the session carrying that info, emitting Success with it. Upstream failures go to
 * RefreshOnFailureSuspend for a retry decision. A failed save emits Empty, and any other uncaught
 * error becomes UnableToGetAccountFailure.
 */
package app.account

import auth.refresh.RefreshOnFailureSuspend
import app.vpn.config.AuthState
import app.repository.ActiveUserSessionRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.retryWhen
import vpn.api.AccountService

class UpdateAccountInteractor(
	private val accountGateway: AccountService,
	private val activeUserSessionRepository: ActiveUserSessionRepository,
	private val refreshTokenDomainInteractor: TokenRefresher
) : UserAccountProvider {
	override fun observeAccount(): Flow<AccountResult> = flow {
		val account = activeUserSessionRepository.get().firstOrNull()
		if (account == null) {
			// With no stored session the flow completes without emitting, so nothing is saved.
			return@flow
		} else {
			accountGateway.getAccountInfo(accessToken = account.accessToken)
				.map { response ->
					val updateAccount = account.copy(userAccount = response)
					updateAccount
				}
				.firstOrNull()
				?.let {
					emit(it)
				}
		}
	}.retryWhen(RefreshOnFailureSuspend(refreshTokenDomainInteractor))
		.flatMapLatest { activeUserSession: AuthState.ActiveSession ->
			activeUserSessionRepository.save(activeUserSession = activeUserSession)
				.map<Unit, AccountResult> { AccountResult.Success(activeUserSession.userAccount) }
				.catch {
					// A failing save emits Empty here instead of reaching the outer catch.
					emit(AccountResult.Empty)
				}
		}.catch { error ->
			emit(AccountResult.UnableToGetAccountFailure(error))
		}
}
